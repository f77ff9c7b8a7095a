/*
 * Declares the reads and writes on discussion posts and their posters. DiscussionPostDao_JdbcImpl
 * runs each one as SQL, and DiscussionPostDao_DoorWrapper hands each call to an inner instance,
 * adding keys and timestamps on writes. Lookups come in several forms: single results, lists,
 * Flows that emit again on table changes, and PagingSources keyed by Int. A post whose
 * postReplyToPostUid is 0 is treated as a root post by the queries; any other value names the post
 * it replies to.
 */
package db3

import androidx.paging.PagingSource
import kotlinx.coroutines.flow.Flow

abstract class DiscussionPostDao {

    /**
     * Returns the stored post's uid; the wrapper returns the uid it gave a post that came in with
     * 0.
     */
    abstract suspend fun insertAsync(post: DiscussionPost): Long

    abstract suspend fun findByUid(postUid: Long): DiscussionPost?

    abstract suspend fun findByUidAsyncOverHttp(postUid: Long): DiscussionPost?

    abstract suspend fun findAllRepliesWithPosterMember(postUid: Long): List<DiscussionPostAndPosterMember>

    /**
     * Emits the same list as findAllRepliesWithPosterMember, and emits it again whenever
     * DiscussionPost or Member changes.
     */
    abstract fun findAllRepliesWithPosterMemberAsFlow(postUid: Long): Flow<List<DiscussionPostAndPosterMember>>

    abstract suspend fun findByUidWithPosterMember(postUid: Long): DiscussionPostAndPosterMember?

    abstract fun findByUidWithPosterMemberAsFlow(postUid: Long): Flow<DiscussionPostAndPosterMember?>

    abstract suspend fun findByUidList(postUids: List<Long>): List<DiscussionPostAndPosterMember>

    abstract suspend fun getNumPostsSinceTime(since: Long): Int

    abstract suspend fun getNumPostsSinceTimeHttpOnly(since: Long): Int

    /**
     * All three paging sources keep posts whose postLastModified is at or after since, ordered by
     * postUid.
     */
    abstract fun findAllPostAsPagingSource(since: Long): PagingSource<Int, DiscussionPost>

    abstract fun findAllPostAsNetworkOnlyPagingSource(since: Long): PagingSource<Int, DiscussionPost>

    abstract fun findAllPostAsNetworkWithFallbackPagingSource(since: Long): PagingSource<Int, DiscussionPost>

    /**
     * The replies to postUid, leaving out those posted by the member whose uid is nodeId.
     */
    abstract suspend fun findAllRepliesForPost(postUid: Long, nodeId: Long): List<DiscussionPost>

    /**
     * Null when postUid has no row; the reply count includes only replies modified at or after
     * sinceTime.
     */
    abstract suspend fun findPostAndNumReplies(postUid: Long, sinceTime: Long): DiscussionPostAndNumReplies?

    abstract fun findRootRepliesAsPagingSource(): PagingSource<Int, DiscussionPost>

    abstract fun findRootPostsAndNumRepliesAsPagingSource(): PagingSource<Int, DiscussionPostAndNumReplies>

    /**
     * Takes offset before limit, while the SQL in the JDBC implementation binds limit first.
     */
    abstract suspend fun findReplyPostsWithOffsetAndLimit(offset: Int, limit: Int): List<DiscussionPost>

    abstract fun findRootPostAndNumRepliesAsPagingSourceWithPagedParams(): PagingSource<Int, DiscussionPostAndNumReplies>

    /**
     * Emits the whole list of root posts with their reply counts, not pages.
     */
    abstract fun findRootPostAndNumRepliesAsPagingSourceWithAsFlow(): Flow<List<DiscussionPostAndNumReplies>>

    /**
     * True when the member whose uid is nodeId posted the post postUid or a reply to it.
     */
    abstract suspend fun checkNodeHasPermission(postUid: Long, nodeId: Long): Boolean

    abstract suspend fun findRepliesWithAuthCheck(postUid: Long): List<DiscussionPost>

    abstract suspend fun getDiscussionPostAndAuthorName(postUid: Long): DiscussionPostAndAuthorName?

    abstract suspend fun getDiscussionPostAndAuthorNameById(postId: Long): DiscussionPostAndAuthorName?

    abstract suspend fun update(post: DiscussionPost)

    /**
     * A null firstName matches no member, so the result is empty.
     */
    abstract suspend fun findByName(firstName: String?): List<DiscussionPost>
}
