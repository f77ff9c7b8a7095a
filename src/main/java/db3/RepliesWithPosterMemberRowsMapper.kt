/*
 * Maps each result row into a wrapper that holds an optional post and an optional poster member.
 * The columns for each part are read in turn, and after every read wasNull bumps that part's
 * counter. A part is built only if its counter falls short of its column total, so an all-NULL
 * side leaves that wrapper field unset.
 */
package db3

import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import com.ustadmobile.door.jdbc.ext.mapRows
import java.sql.ResultSet

internal object RepliesWithPosterMemberRowsMapper:
    (ResultSet) -> List<DiscussionPostAndPosterMember> {
    override fun invoke(
        _result: ResultSet,
    ): List<DiscussionPostAndPosterMember> = _result.mapRows {
        // Counts how many of the seven post columns came back NULL; wasNull must be checked right
        // after each read because it only reflects the last column fetched.
        var discussionPostNullCount = 0
        val postUid = _result.getLong("postUid")
            .also { if(_result.wasNull()) discussionPostNullCount++ }
        val postReplyToPostUid = _result.getLong("postReplyToPostUid")
            .also { if(_result.wasNull()) discussionPostNullCount++ }
        val postTitle = _result.getString("postTitle")
            .also { if(_result.wasNull()) discussionPostNullCount++ }
        val postText = _result.getString("postText")
            .also { if(_result.wasNull()) discussionPostNullCount++ }
        val postLastModified = _result.getLong("postLastModified")
            .also { if(_result.wasNull()) discussionPostNullCount++ }
        val posterMemberUid = _result.getLong("posterMemberUid")
            .also { if(_result.wasNull()) discussionPostNullCount++ }
        val isBanned = _result.getBooleanNullable("isBanned")
            .also { if(_result.wasNull()) discussionPostNullCount++ }
        // Seven equals the number of post columns read above, so adding or removing a column means
        // changing this total as well.
        val discussionPostAllNull = discussionPostNullCount == 7
        var memberNullCount = 0
        val memberUid = _result.getLong("memberUid")
            .also { if(_result.wasNull()) memberNullCount++ }
        val firstName = _result.getString("firstName")
            .also { if(_result.wasNull()) memberNullCount++ }
        val lastName = _result.getString("lastName")
            .also { if(_result.wasNull()) memberNullCount++ }
        val memberLastModified = _result.getLong("memberLastModified")
            .also { if(_result.wasNull()) memberNullCount++ }
        // Example: if all four member columns are NULL, the count is 4 and posterMember is not
        // set; if only lastName is NULL, the count is 1 and a Member is built with a null
        // lastName.
        val memberAllNull = memberNullCount == 4
        // Each embedded entity is only set when at least one of its columns is non-null
        DiscussionPostAndPosterMember().also {
            if(!discussionPostAllNull) {
                it.discussionPost = DiscussionPost().also {
                    it.postUid = postUid
                    it.postReplyToPostUid = postReplyToPostUid
                    it.postTitle = postTitle
                    it.postText = postText
                    it.postLastModified = postLastModified
                    it.posterMemberUid = posterMemberUid
                    it.isBanned = isBanned
                }
            }
            if(!memberAllNull) {
                it.posterMember = Member().also {
                    it.memberUid = memberUid
                    it.firstName = firstName
                    it.lastName = lastName
                    it.memberLastModified = memberLastModified
                }
            }
        }
    }
}
