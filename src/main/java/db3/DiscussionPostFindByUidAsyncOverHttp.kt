/*
 * Binds a uid into placeholder 1 of a caller-supplied statement and turns the first matching row
 * into a DiscussionPost, or returns null when the query finds nothing.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults

import java.sql.PreparedStatement

suspend fun discussionPostFindByUidAsyncOverHttp(stmt: PreparedStatement, postUid: Long): DiscussionPost? {
    // The caller's SQL must return columns with exactly the labels read below; an unknown label
    // makes the getter throw SQLException.
    stmt.setLong(1, postUid)
    return stmt.executeQueryAsyncKmp().useResults { _result ->
        _result.mapNextRow(null) {
            val _tmp_postUid = _result.getLong("postUid")
            val _tmp_postReplyToPostUid = _result.getLong("postReplyToPostUid")
            val _tmp_postTitle = _result.getString("postTitle")
            val _tmp_postText = _result.getString("postText")
            val _tmp_postLastModified = _result.getLong("postLastModified")
            val _tmp_posterMemberUid = _result.getLong("posterMemberUid")
            // isBanned is the only value read as nullable, so a post with isBanned NULL keeps null
            // instead of being forced to false.
            val _tmp_isBanned = _result.getBooleanNullable("isBanned")
            DiscussionPost().apply {
                this.postUid = _tmp_postUid
                postReplyToPostUid = _tmp_postReplyToPostUid
                postTitle = _tmp_postTitle
                postText = _tmp_postText
                postLastModified = _tmp_postLastModified
                posterMemberUid = _tmp_posterMemberUid
                isBanned = _tmp_isBanned
            }
        }
    }
}
