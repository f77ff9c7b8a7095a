/*
 * Maps the synchronous query's result set to a single ExampleEntity2 by giving mapNextRow a row
 * mapper bound to that same result set.
 */
package db2

import com.ustadmobile.door.jdbc.ext.mapNextRow
import java.sql.ResultSet

object FindSingleNotNullableEntityResultSetMapper: (ResultSet) -> ExampleEntity2 {
    override fun invoke(_resultSet: ResultSet): ExampleEntity2 {
         return _resultSet.mapNextRow(FindSingleNotNullableEntityRowMapper(_resultSet) )
    }
}
