/*
 * Maps the current row of the constructor's ResultSet into a DiscussionPost for the paged reply
 * query, ignoring the invoke argument.
 */
package db3

import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import java.sql.ResultSet

internal class ReplyPostsRowMapper(private val resultSet: ResultSet) : (ResultSet) -> DiscussionPost {
override fun invoke(it: ResultSet): DiscussionPost {

    // getLong returns 0 for SQL NULL, so a missing uid or timestamp reads as 0.
    val _tmp_postUid = resultSet.getLong("postUid")
    val _tmp_postReplyToPostUid = resultSet.getLong("postReplyToPostUid")
    val _tmp_postTitle = resultSet.getString("postTitle")
    val _tmp_postText = resultSet.getString("postText")
    val _tmp_postLastModified = resultSet.getLong("postLastModified")
    val _tmp_posterMemberUid = resultSet.getLong("posterMemberUid")
    // The nullable getter lets isBanned stay null when the column is NULL.
    val _tmp_isBanned = resultSet.getBooleanNullable("isBanned")

    return DiscussionPost().also {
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
