package db3

import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import java.sql.ResultSet

/**
 * Read an object of type DiscussionPostAndNumReplies from the given ResultSet which is
 * positioned at the desired row. The embedded DiscussionPost is left unset when all of its
 * columns are null.
 *
 * Used by the row mapper in db3/mapRootPostAndNumRepliesRows
 */
fun readRootPostAndNumReplies(_result: ResultSet): DiscussionPostAndNumReplies {
    // numReplies is left out of the null count because it belongs to the outer object, which is
    // always returned.
    val _tmp_numReplies = _result.getInt("numReplies")
    var _tmp_DiscussionPost_nullCount = 0
    val _tmp_postUid = _result.getLong("postUid")
    // getLong gives 0 for SQL NULL, so wasNull must follow each getter immediately to tell NULL
    // from 0.
    if(_result.wasNull()) _tmp_DiscussionPost_nullCount++
    val _tmp_postReplyToPostUid = _result.getLong("postReplyToPostUid")
    if(_result.wasNull()) _tmp_DiscussionPost_nullCount++
    val _tmp_postTitle = _result.getString("postTitle")
    if(_result.wasNull()) _tmp_DiscussionPost_nullCount++
    val _tmp_postText = _result.getString("postText")
    if(_result.wasNull()) _tmp_DiscussionPost_nullCount++
    val _tmp_postLastModified = _result.getLong("postLastModified")
    if(_result.wasNull()) _tmp_DiscussionPost_nullCount++
    val _tmp_posterMemberUid = _result.getLong("posterMemberUid")
    if(_result.wasNull()) _tmp_DiscussionPost_nullCount++
    val _tmp_isBanned = _result.getBooleanNullable("isBanned")
    if(_result.wasNull()) _tmp_DiscussionPost_nullCount++
    val _tmp_DiscussionPost_isAllNull = _tmp_DiscussionPost_nullCount == 7
    return DiscussionPostAndNumReplies().also {
        it.numReplies = _tmp_numReplies
        if(!_tmp_DiscussionPost_isAllNull) {
            it.discussionPost = DiscussionPost().also {
                it.postUid = _tmp_postUid
                it.postReplyToPostUid = _tmp_postReplyToPostUid
                it.postTitle = _tmp_postTitle
                it.postText = _tmp_postText
                it.postLastModified = _tmp_postLastModified
                it.posterMemberUid = _tmp_posterMemberUid
                it.isBanned = _tmp_isBanned
            }
        }
    }
}
