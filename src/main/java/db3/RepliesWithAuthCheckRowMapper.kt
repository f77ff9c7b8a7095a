package db3

import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import java.sql.ResultSet

/**
 * Reads use the constructor's resultSet; no null tracking, so SQL NULL longs become 0 and strings
 * stay null.
 */
internal class RepliesWithAuthCheckRowMapper(private val resultSet: ResultSet) : (ResultSet) -> DiscussionPost {
override fun invoke(it: ResultSet): DiscussionPost {

    val result_0 = resultSet.getLong("postUid")
    val result_1 = resultSet.getLong("postReplyToPostUid")
    val result_2 = resultSet.getString("postTitle")
    val result_3 = resultSet.getString("postText")
    val result_4 = resultSet.getLong("postLastModified")
    val result_5 = resultSet.getLong("posterMemberUid")
    val result_6 = resultSet.getBooleanNullable("isBanned")

    return DiscussionPost().also {
        it.postUid = result_0
        it.postReplyToPostUid = result_1
        it.postTitle = result_2
        it.postText = result_3
        it.postLastModified = result_4
        it.posterMemberUid = result_5
        it.isBanned = result_6
    }
}
}
