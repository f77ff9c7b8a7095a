/*
 * Maps the next row of a result set to a nullable Long with
 * FindSingleNullablePrimitiveAsyncLongReader, passing null to mapNextRow as the default value.
 */
package db2

import com.ustadmobile.door.jdbc.ext.mapNextRow
import java.sql.ResultSet

object FindSingleNullablePrimitiveAsyncMapper: (ResultSet) -> Long? {
    override fun invoke(_result: ResultSet): Long? = _result.mapNextRow(null) {
        FindSingleNullablePrimitiveAsyncLongReader(_result).invoke(it)
    }

}
