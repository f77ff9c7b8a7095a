/*
 * Reduces the result set to one Int, passing mapNextRow 0 together with a row mapper over the same
 * result set.
 */
package db2

import com.ustadmobile.door.jdbc.ext.mapNextRow
import java.sql.ResultSet

object FindSingleNotNullablePrimitiveAsyncResultSetMapper: (ResultSet) -> Int {
    override fun invoke(_resultSet: ResultSet): Int {
         return _resultSet.mapNextRow(0, FindSingleNotNullablePrimitiveAsyncRowMapper(_resultSet) )
    }
}
