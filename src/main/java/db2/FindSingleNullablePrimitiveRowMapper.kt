/*
 * Reads column 1 as a nullable Int, either as a row mapper over a fixed result set or, through the
 * companion object, as a whole-result-set mapper that passes null to mapNextRow.
 */
package db2

import com.ustadmobile.door.jdbc.ext.getIntNullable
import com.ustadmobile.door.jdbc.ext.mapNextRow
import java.sql.ResultSet

class FindSingleNullablePrimitiveRowMapper(private val _resultSet: ResultSet): (ResultSet) -> Int? {
    /**
     * Reads from the constructor's result set and ignores it.
     */
    override fun invoke(it: ResultSet): Int? {
         return _resultSet.getIntNullable(1)
    }

    /**
     * @see FindSingleNullablePrimitiveStatement
     */
    companion object : (ResultSet)->Int? {
        override fun invoke(__queryResult: ResultSet): Int? = __queryResult.mapNextRow(null) {
            // getInt turns SQL NULL into 0, so wasNull separates them: NULL gives null, a stored 0
            // stays 0.
            __queryResult.getInt(1).takeIf { !__queryResult.wasNull() }
        }

    }
}
