/*
 * Runs a paged query for reply posts and returns them as a list.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

internal suspend fun findReplyPostsWithOffsetAndLimitStatement(stmt: PreparedStatement,
        limit: Int, offset: Int): List<DiscussionPost>  {
    // Limit goes to placeholder 1 and offset to placeholder 2, so swapping them would change which
    // page comes back.
    stmt.setInt(1, limit)
    stmt.setInt(2, offset)
    return stmt.executeQueryAsyncKmp().useResults(ReplyPostsResultMapper)
}
