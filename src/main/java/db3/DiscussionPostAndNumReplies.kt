package db3

/**
 * A post with the number of replies the query counted for it.
 */
class DiscussionPostAndNumReplies {

    var discussionPost: DiscussionPost? = null

    var numReplies: Int = 0
}
