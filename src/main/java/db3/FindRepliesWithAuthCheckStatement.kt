/*
 * Binds a post uid to the only placeholder of the prepared reply query and maps every returned row
 * into a DiscussionPost list.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

internal suspend fun findRepliesWithAuthCheckStatement(stmt: PreparedStatement,
        postUid: Long): List<DiscussionPost>  {
    stmt.setLong(1, postUid)
    return stmt.executeQueryAsyncKmp().useResults(RepliesWithAuthCheckResultMapper)
}
