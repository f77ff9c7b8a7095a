package db3

/**
 * A post joined with the member who posted it; either is null when its columns were all NULL.
 */
class DiscussionPostAndPosterMember {

    var discussionPost: DiscussionPost? = null

    var posterMember: Member? = null
}
