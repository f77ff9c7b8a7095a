package db3

import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import java.sql.ResultSet

/**
 * Reads columns by label, so the query must alias them exactly; p1 is ignored in favour of the
 * constructor's ResultSet.
 */
internal class NetworkPostRowReader(private val _result: ResultSet): (ResultSet) -> DiscussionPost {
    override fun invoke(p1: ResultSet): DiscussionPost {
        val _tmp_postUid = _result.getLong("postUid")
        val _tmp_postReplyToPostUid = _result.getLong("postReplyToPostUid")
        val _tmp_postTitle = _result.getString("postTitle")
        val _tmp_postText = _result.getString("postText")
        val _tmp_postLastModified = _result.getLong("postLastModified")
        val _tmp_posterMemberUid = _result.getLong("posterMemberUid")
        // getBooleanNullable keeps SQL NULL as null, while getLong turns NULL into 0.
        val _tmp_isBanned = _result.getBooleanNullable("isBanned")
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
