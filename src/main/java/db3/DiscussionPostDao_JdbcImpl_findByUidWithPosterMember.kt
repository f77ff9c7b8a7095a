/*
 * Runs a prepared query for a single post uid and maps the first result row into a
 * DiscussionPostAndPosterMember that pairs a DiscussionPost with the Member who posted it. The
 * caller supplies the statement, and its result must contain every column name read below. Each
 * column is read once into a local, with SQL NULLs counted per entity, and an entity is built only
 * when at least one of its columns holds a value.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

public suspend fun findByUidWithPosterMember(stmt: PreparedStatement, postUid: Long):
    DiscussionPostAndPosterMember? {
  // Index 1 is the only placeholder this code binds.
  stmt.setLong(1, postUid)
  return stmt.executeQueryAsyncKmp().useResults { _result ->
    _result.mapNextRow(null) {
      // An embedded entity is only set when at least one of its columns is non-null
      var _tmp_DiscussionPost_nullCount = 0
      // wasNull reports on the column read just before it, so each check must directly follow its
      // own getter; getLong returns 0 for SQL NULL.
      val _tmp_postUid = _result.getLong("postUid")
      if (_result.wasNull()) _tmp_DiscussionPost_nullCount++
      val _tmp_postReplyToPostUid = _result.getLong("postReplyToPostUid")
      if (_result.wasNull()) _tmp_DiscussionPost_nullCount++
      val _tmp_postTitle = _result.getString("postTitle")
      if (_result.wasNull()) _tmp_DiscussionPost_nullCount++
      val _tmp_postText = _result.getString("postText")
      if (_result.wasNull()) _tmp_DiscussionPost_nullCount++
      val _tmp_postLastModified = _result.getLong("postLastModified")
      if (_result.wasNull()) _tmp_DiscussionPost_nullCount++
      val _tmp_posterMemberUid = _result.getLong("posterMemberUid")
      if (_result.wasNull()) _tmp_DiscussionPost_nullCount++
      val _tmp_isBanned = _result.getBooleanNullable("isBanned")
      if (_result.wasNull()) _tmp_DiscussionPost_nullCount++
      val _tmp_DiscussionPost_isAllNull = _tmp_DiscussionPost_nullCount == 7
      var _tmp_Member_nullCount = 0
      val _tmp_memberUid = _result.getLong("memberUid")
      if (_result.wasNull()) _tmp_Member_nullCount++
      val _tmp_firstName = _result.getString("firstName")
      if (_result.wasNull()) _tmp_Member_nullCount++
      val _tmp_lastName = _result.getString("lastName")
      if (_result.wasNull()) _tmp_Member_nullCount++
      val _tmp_memberLastModified = _result.getLong("memberLastModified")
      if (_result.wasNull()) _tmp_Member_nullCount++
      val _tmp_Member_isAllNull = _tmp_Member_nullCount == 4
      DiscussionPostAndPosterMember().apply {
        if(!_tmp_DiscussionPost_isAllNull) {
          this.discussionPost = DiscussionPost().apply {
            this.postUid = _tmp_postUid
            postReplyToPostUid = _tmp_postReplyToPostUid
            postTitle = _tmp_postTitle
            postText = _tmp_postText
            postLastModified = _tmp_postLastModified
            posterMemberUid = _tmp_posterMemberUid
            isBanned = _tmp_isBanned
          }
        }
        // When all four member columns are NULL, posterMember is left at whatever default
        // DiscussionPostAndPosterMember gives it.
        if(!_tmp_Member_isAllNull) {
          this.posterMember = Member().apply {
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
