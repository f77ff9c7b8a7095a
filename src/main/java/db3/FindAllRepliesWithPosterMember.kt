/*
 * Binds a post uid to a prepared query, runs it and maps its rows into posts paired with their
 * poster members.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

suspend fun findAllRepliesWithPosterMember(postUid: Long, stmt: PreparedStatement):
        List<DiscussionPostAndPosterMember> {
    stmt.setLong(1, postUid)
    val rs = stmt.executeQueryAsyncKmp()
    return rs.useResults(DiscussionPostAndPosterMemberListMapper)
}
