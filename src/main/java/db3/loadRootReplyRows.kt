/*
 * Runs a paged query over posts and maps each returned row into a DiscussionPost, copying the same
 * seven columns that the single-post reader uses.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import com.ustadmobile.door.jdbc.ext.mapRows
import com.ustadmobile.door.jdbc.ext.useResults

internal suspend fun loadRootReplyRows(
    stmt: java.sql.PreparedStatement,
    limit: Int,
    offset: Int
): List<DiscussionPost> {
    // Limit must bind to the first placeholder and offset to the second, so the statement's SQL
    // has to list them in that order.
    stmt.setInt(1, limit)
    stmt.setInt(2, offset)
    return stmt.executeQueryAsyncKmp().useResults {  _result ->
        _result.mapRows {
            // No wasNull checks are made here, so under JDBC rules a NULL numeric column arrives
            // as 0 and every row always yields a DiscussionPost.
            var _tmp_postUid = _result.getLong("postUid")
            var _tmp_postReplyToPostUid = _result.getLong("postReplyToPostUid")
            var _tmp_postTitle = _result.getString("postTitle")
            var _tmp_postText = _result.getString("postText")
            var _tmp_postLastModified = _result.getLong("postLastModified")
            var _tmp_posterMemberUid = _result.getLong("posterMemberUid")
            var _tmp_isBanned = _result.getBooleanNullable("isBanned")
            DiscussionPost().apply {
                postUid = _tmp_postUid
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
