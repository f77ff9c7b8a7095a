package db3

/**
 * A post with the first and last name of the member who posted it.
 */
class DiscussionPostAndAuthorName {

    var discussionPost: DiscussionPost? = null

    var firstName: String? = null

    var lastName: String? = null
}
