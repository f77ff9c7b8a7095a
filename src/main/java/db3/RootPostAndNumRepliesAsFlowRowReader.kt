/*
 * Turns the current row of a JDBC result into a DiscussionPostAndNumReplies holding the reply
 * count and, unless every post column is SQL NULL, an embedded DiscussionPost. Each column is read
 * in turn, and a wasNull check right after each read feeds one shared null counter. That counter
 * alone decides whether the post object is created.
 */
package db3

import com.ustadmobile.door.jdbc.ext.getBooleanNullable

import java.sql.ResultSet

public class RootPostAndNumRepliesAsFlowRowReader(private val
        _result: ResultSet) : (ResultSet) -> DiscussionPostAndNumReplies {
  /**
   * Reads from the result set given at construction and ignores the parameter, so the cursor of
   * that set must already be on a row.
   */
  public override fun invoke(it: ResultSet): DiscussionPostAndNumReplies {
    // getInt gives 0 when numReplies is SQL NULL, and that case is neither detected nor counted.
    val _tmp_numReplies = _result.getInt("numReplies")
    // Counts the post columns that were SQL NULL; numReplies is not counted.
    var _tmp_DiscussionPost_nullCount = 0
    // getLong yields 0 for SQL NULL, so wasNull is the only way to tell a stored zero from a
    // missing value.
    val _tmp_postUid = _result.getLong("postUid")
    if(_result.wasNull()) {
      _tmp_DiscussionPost_nullCount++
    }

    val _tmp_postReplyToPostUid = _result.getLong("postReplyToPostUid")
    if(_result.wasNull()) {
      _tmp_DiscussionPost_nullCount++
    }

    val _tmp_postTitle = _result.getString("postTitle")
    if(_result.wasNull()) {
      _tmp_DiscussionPost_nullCount++
    }

    val _tmp_postText = _result.getString("postText")
    if(_result.wasNull()) {
      _tmp_DiscussionPost_nullCount++
    }

    val _tmp_postLastModified = _result.getLong("postLastModified")
    if(_result.wasNull()) {
      _tmp_DiscussionPost_nullCount++
    }

    val _tmp_posterMemberUid = _result.getLong("posterMemberUid")
    if(_result.wasNull()) {
      _tmp_DiscussionPost_nullCount++
    }

    val _tmp_isBanned = _result.getBooleanNullable("isBanned")
    if(_result.wasNull()) {
      _tmp_DiscussionPost_nullCount++
    }

    // The embedded post is only set when not all of its 7 columns were null
    val _tmp_discussionPost_isNotNull = _tmp_DiscussionPost_nullCount != 7
    return DiscussionPostAndNumReplies().apply {
        this.numReplies = _tmp_numReplies
        // For example, if only postTitle is NULL the count is 1 and a post is built with a null
        // title. If all seven columns are NULL, discussionPost is never assigned.
        if(_tmp_discussionPost_isNotNull) {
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
