/*
 * Maps at most one row of a post-and-reply-count query, passing null to mapNextRow as the result
 * to use when there is no row.
 */
package db3

import com.ustadmobile.door.jdbc.ext.mapNextRow
import java.sql.ResultSet

internal object PostAndNumRepliesResultMapper : (ResultSet) -> DiscussionPostAndNumReplies?{
override fun invoke(resultSet: ResultSet): DiscussionPostAndNumReplies? {
    return resultSet.mapNextRow(
        null,
        PostAndNumRepliesRowMapper(resultSet),
    )
}
}
