package db2

import com.ustadmobile.door.jdbc.ext.mapNextRow
import java.sql.ResultSet

/**
 * @see FindSingleNullablePrimitiveStatement
 */
object FindSingleNullablePrimitiveRowMapper : (ResultSet)->Int? {
    override fun invoke(__queryResult: ResultSet): Int? = __queryResult.mapNextRow(null) {
        // getInt gives 0 for SQL NULL, so wasNull is checked to return null instead.
        val _tmp_firstInt_index_1 = __queryResult.getInt(1).takeIf { !__queryResult.wasNull() }
        _tmp_firstInt_index_1
    }

}
