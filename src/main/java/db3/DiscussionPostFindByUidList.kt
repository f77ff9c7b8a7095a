/*
 * Loads several posts together with their posters in one query. The whole uid list is bound as one
 * array parameter, and every row becomes a DiscussionPostAndPosterMember. Each side of the pair is
 * created only when at least one of its columns is non-null, so missing joined data leaves that
 * property unset.
 */
package db3

import com.ustadmobile.door.ext.createArrayOrProxyArrayOf
import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import com.ustadmobile.door.jdbc.ext.mapRows
import com.ustadmobile.door.jdbc.ext.useResults

import java.sql.PreparedStatement

suspend fun discussionPostFindByUidList(stmt: PreparedStatement, postUids: List<Long>): List<DiscussionPostAndPosterMember> {
    val connection = stmt.connection
    // The list is bound as one BIGINT array at placeholder 1, so the SQL must compare against an
    // array rather than a fixed set of placeholders; an empty list binds an empty array.
    stmt.setArray(1, connection.createArrayOrProxyArrayOf("BIGINT", postUids.toTypedArray()))
    return stmt.executeQueryAsyncKmp().useResults { _result ->
        _result.mapRows {
            // The counter goes up once for each post column whose value was SQL NULL; wasNull has
            // to be checked right after each getter because it only describes the most recent
            // read.
            var _tmp_DiscussionPost_nullCount = 0
            val _tmp_postUid = _result.getLong("postUid").also { if (_result.wasNull()) ++_tmp_DiscussionPost_nullCount }
            val _tmp_postReplyToPostUid = _result.getLong("postReplyToPostUid").also { if (_result.wasNull()) ++_tmp_DiscussionPost_nullCount }
            val _tmp_postTitle = _result.getString("postTitle").also { if (_result.wasNull()) ++_tmp_DiscussionPost_nullCount }
            val _tmp_postText = _result.getString("postText").also { if (_result.wasNull()) ++_tmp_DiscussionPost_nullCount }
            val _tmp_postLastModified = _result.getLong("postLastModified").also { if (_result.wasNull()) ++_tmp_DiscussionPost_nullCount }
            val _tmp_posterMemberUid = _result.getLong("posterMemberUid").also { if (_result.wasNull()) ++_tmp_DiscussionPost_nullCount }
            val _tmp_isBanned = _result.getBooleanNullable("isBanned").also { if (_result.wasNull()) ++_tmp_DiscussionPost_nullCount }
            // The value 7 matches the seven post columns read above; adding or removing a column
            // without changing this count would break the all-null test.
            val _tmp_DiscussionPost_isAllNull = _tmp_DiscussionPost_nullCount == 7
            var _tmp_Member_nullCount = 0
            val _tmp_memberUid = _result.getLong("memberUid").also { if (_result.wasNull()) ++_tmp_Member_nullCount }
            val _tmp_firstName = _result.getString("firstName").also { if (_result.wasNull()) ++_tmp_Member_nullCount }
            val _tmp_lastName = _result.getString("lastName").also { if (_result.wasNull()) ++_tmp_Member_nullCount }
            val _tmp_memberLastModified = _result.getLong("memberLastModified").also { if (_result.wasNull()) ++_tmp_Member_nullCount }
            // For example, a post whose member columns all come back NULL, as from an unmatched
            // join, reaches 4 here, and posterMember stays unset.
            val _tmp_Member_isAllNull = _tmp_Member_nullCount == 4
            DiscussionPostAndPosterMember().apply {
                // A single NULL, such as a post with no title, still builds the post; it is
                // skipped only when every one of its columns is NULL.
                if(!_tmp_DiscussionPost_isAllNull) {
                    discussionPost = DiscussionPost().apply {
                        postUid = _tmp_postUid
                        postReplyToPostUid = _tmp_postReplyToPostUid
                        postTitle = _tmp_postTitle
                        postText = _tmp_postText
                        postLastModified = _tmp_postLastModified
                        posterMemberUid = _tmp_posterMemberUid
                        isBanned = _tmp_isBanned
                    }
                }
                if(!_tmp_Member_isAllNull) {
                    posterMember = Member().apply {
                        memberUid = _tmp_memberUid
                        firstName = _tmp_firstName
                        lastName = _tmp_lastName
                        memberLastModified = _tmp_memberLastModified
                    }
                }
            }
        }
    }
}
