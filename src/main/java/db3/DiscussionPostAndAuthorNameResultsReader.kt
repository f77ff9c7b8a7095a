/*
 * Turns a query result into a single DiscussionPostAndAuthorName by passing the next row to the
 * row mapper, with null as the fallback.
 */
package db3

import com.ustadmobile.door.jdbc.ext.mapNextRow
import java.sql.ResultSet

object DiscussionPostAndAuthorNameResultsReader: (ResultSet) -> DiscussionPostAndAuthorName? {
    override fun invoke(resultSet: ResultSet): DiscussionPostAndAuthorName? {
        return resultSet.mapNextRow(
            defaultVal = null
        ) {
            DiscussionPostAndAuthorNameRowMapper(resultSet).invoke(resultSet)
        }
    }
}
