package db3

import kotlinx.serialization.Serializable

/**
 * A row of the DiscussionPost table (replicated as table id 543). A post with postReplyToPostUid 0
 * is a root post; any other value is the uid of the post it replies to.
 */
@Serializable
class DiscussionPost {

    var postUid: Long = 0

    var postReplyToPostUid: Long = 0

    var postTitle: String? = null

    var postText: String? = null

    var postLastModified: Long = 0

    var posterMemberUid: Long = 0

    var isBanned: Boolean? = null
}
