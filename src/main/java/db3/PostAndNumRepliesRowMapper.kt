package db3

import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import java.sql.ResultSet

/**
 * Columns are read from the constructor's resultSet, not the invoke argument, so both must be the
 * same cursor.
 */
internal class PostAndNumRepliesRowMapper(private val resultSet: ResultSet) : (ResultSet) -> DiscussionPostAndNumReplies?{
override fun invoke(it: ResultSet): DiscussionPostAndNumReplies? {

    // numReplies stays outside the null check: getInt gives 0 for SQL NULL, and the result is
    // returned even without a post.
    val result_0 = resultSet.getInt("numReplies")
    var _allResultsNull: Boolean = true

    val result_1 = resultSet.getLong("postUid")
    // wasNull reports only the most recent read, so each check must follow its own get.
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }
    val result_2 = resultSet.getLong("postReplyToPostUid")
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }
    val result_3 = resultSet.getString("postTitle")
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }
    val result_4 = resultSet.getString("postText")
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }
    val result_5 = resultSet.getLong("postLastModified")
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }
    val result_6 = resultSet.getLong("posterMemberUid")
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }
    val result_7 = resultSet.getBooleanNullable("isBanned")
    if(!resultSet.wasNull()) {
        _allResultsNull = false
    }

    // The embedded post is only set when at least one of its columns is not null
    return DiscussionPostAndNumReplies().also {
        it.numReplies = result_0
        if(!_allResultsNull)
            it.discussionPost = DiscussionPost().also {
                it.postUid = result_1
                it.postReplyToPostUid = result_2
                it.postTitle = result_3
                it.postText = result_4
                it.postLastModified = result_5
                it.posterMemberUid = result_6
                it.isBanned = result_7
            }
    }
}
}
