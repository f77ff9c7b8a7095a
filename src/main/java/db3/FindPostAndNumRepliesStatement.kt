/*
 * Runs the prepared query for a single post and its reply count, and returns the mapped result.
 * The post uid fills the first two placeholders and sinceTime the third.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

internal suspend fun findPostAndNumRepliesStatement(stmt: PreparedStatement,
        postUid: Long, sinceTime: Long): DiscussionPostAndNumReplies?  {
    stmt.setLong(1, postUid)
    // The same uid is bound twice, so the SQL must use it in two places, and the binding order
    // must follow the placeholder order.
    stmt.setLong(2, postUid)
    stmt.setLong(3, sinceTime)
    return stmt.executeQueryAsyncKmp().useResults(PostAndNumRepliesResultMapper)
}
