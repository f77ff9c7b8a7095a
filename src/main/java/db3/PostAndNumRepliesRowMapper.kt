/*
 * Builds one DiscussionPostAndNumReplies from the current row of the ResultSet given to the
 * constructor; the invoke argument is not read. The count is always set, and the post fields
 * decide whether the embedded post is created.
 */
package db3

import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import java.sql.ResultSet

internal class PostAndNumRepliesRowMapper(private val resultSet: ResultSet) : (ResultSet) -> DiscussionPostAndNumReplies?{
override fun invoke(it: ResultSet): DiscussionPostAndNumReplies? {

    // numReplies is left out of the all-null check, and getInt gives 0 for SQL NULL.
    val _tmp_numReplies = resultSet.getInt("numReplies")
    // Any post column that is not NULL clears this flag.
    var _allResultsNull: Boolean = true

    val _tmp_postUid = resultSet.getLong("postUid")
    // wasNull only reports on the column read just before it, so each check must directly follow
    // its getter.
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }
    val _tmp_postReplyToPostUid = resultSet.getLong("postReplyToPostUid")
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }
    val _tmp_postTitle = resultSet.getString("postTitle")
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }
    val _tmp_postText = resultSet.getString("postText")
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }
    val _tmp_postLastModified = resultSet.getLong("postLastModified")
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }
    val _tmp_posterMemberUid = resultSet.getLong("posterMemberUid")
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }
    val _tmp_isBanned = resultSet.getBooleanNullable("isBanned")
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }

    // The embedded post is only set when at least one of its columns is not null
    return DiscussionPostAndNumReplies().also {
        it.numReplies = _tmp_numReplies
        // For example, a row whose post columns are all NULL and whose numReplies is 3 yields
        // numReplies 3 with discussionPost left unset.
        if(!_allResultsNull)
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
