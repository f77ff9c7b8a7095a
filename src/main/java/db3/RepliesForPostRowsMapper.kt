/*
 * Builds one flat post object per result row, copying seven named columns straight into a new post
 * without any null checks.
 */
package db3

import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import com.ustadmobile.door.jdbc.ext.mapRows
import java.sql.ResultSet

internal object RepliesForPostRowsMapper: (ResultSet) -> List<DiscussionPost> {
    override fun invoke(
        _result: ResultSet,
    ): List<DiscussionPost> = _result.mapRows {
        val postUid = _result.getLong("postUid")
        // Under JDBC, getLong returns 0 for SQL NULL, so a NULL postReplyToPostUid shows up here
        // as 0, not null.
        val postReplyToPostUid = _result.getLong("postReplyToPostUid")
        val postTitle = _result.getString("postTitle")
        val postText = _result.getString("postText")
        val postLastModified = _result.getLong("postLastModified")
        val posterMemberUid = _result.getLong("posterMemberUid")
        val isBanned = _result.getBooleanNullable("isBanned")
        DiscussionPost().also {
            it.postUid = postUid
            it.postReplyToPostUid = postReplyToPostUid
            it.postTitle = postTitle
            it.postText = postText
            it.postLastModified = postLastModified
            it.posterMemberUid = posterMemberUid
            it.isBanned = isBanned
        }
    }
}
