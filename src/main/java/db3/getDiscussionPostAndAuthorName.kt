/*
 * Reads one post row by its uid through a prepared statement and returns a
 * DiscussionPostAndAuthorName holding the author's first and last name plus an embedded
 * DiscussionPost. The caller supplies a statement with one placeholder for the post uid. The row's
 * columns are copied into locals, and the embedded post is built only when at least one of its
 * seven columns holds a value.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults

internal suspend fun getDiscussionPostAndAuthorName(
    stmt: java.sql.PreparedStatement,
    postUid: Long
): DiscussionPostAndAuthorName? {
    // The post uid binds the statement's first placeholder, and the null passed to mapNextRow is
    // what the function returns when the query yields no row.
    stmt.setLong(1, postUid)
    return stmt.executeQueryAsyncKmp().useResults {  _result ->
        _result.mapNextRow(null) {
            var _tmp_firstName = _result.getString("firstName")
            var _tmp_lastName = _result.getString("lastName")
            // JDBC getLong returns 0 and getString returns null for SQL NULL, so each read is
            // followed by wasNull to count the post columns that were truly NULL rather than zero
            // or empty.
            var _tmp_DiscussionPost_nullCount = 0
            var _tmp_postUid: Long = _result.getLong("postUid")
            if(_result.wasNull())
                ++_tmp_DiscussionPost_nullCount
            var _tmp_postReplyToPostUid: Long = _result.getLong("postReplyToPostUid")
            if(_result.wasNull())
                ++_tmp_DiscussionPost_nullCount
            var _tmp_postTitle: String? = _result.getString("postTitle")
            if(_result.wasNull())
                ++_tmp_DiscussionPost_nullCount
            var _tmp_postText: String? = _result.getString("postText")
            if(_result.wasNull())
                ++_tmp_DiscussionPost_nullCount
            var _tmp_postLastModified: Long = _result.getLong("postLastModified")
            if(_result.wasNull())
                ++_tmp_DiscussionPost_nullCount
            var _tmp_posterMemberUid: Long = _result.getLong("posterMemberUid")
            if(_result.wasNull())
                ++_tmp_DiscussionPost_nullCount
            var _tmp_isBanned: Boolean? = _result.getBooleanNullable("isBanned")
            if(_result.wasNull())
                ++_tmp_DiscussionPost_nullCount
            // The embedded post is only set when at least one of its columns is non-null
            val _tmp_DiscussionPost_isAllNull = _tmp_DiscussionPost_nullCount == 7
            DiscussionPostAndAuthorName().apply {
                this.firstName = _tmp_firstName
                this.lastName = _tmp_lastName
                // Example: a row with the names filled but all seven post columns NULL gives a
                // count of 7, so discussionPost stays unset while firstName and lastName are still
                // copied.
                if(!_tmp_DiscussionPost_isAllNull) {
                    this.discussionPost = DiscussionPost().apply {
                        this.postUid = _tmp_postUid
                        this.postReplyToPostUid = _tmp_postReplyToPostUid
                        this.postTitle = _tmp_postTitle
                        this.postText = _tmp_postText
                        this.postLastModified = _tmp_postLastModified
                        this.posterMemberUid = _tmp_posterMemberUid
                        this.isBanned = _tmp_isBanned
                    }
                }
            }
        }
    }
}
