/*
 * Maps the next result row to an Int with the row mapper, with 0 as the default value.
 */
package db3

import com.ustadmobile.door.jdbc.ext.mapNextRow
import java.sql.ResultSet

object NumPostsSinceTimeResultsReader: (ResultSet) -> Int {
    override fun invoke(resultSet: ResultSet): Int {
        return resultSet.mapNextRow(
            defaultVal = 0
        ) {
            NumPostsSinceTimeRowMapper(resultSet).invoke(resultSet)
        }
    }
}
