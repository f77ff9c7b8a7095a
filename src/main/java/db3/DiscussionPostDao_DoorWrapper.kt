/*
 * Decorates a DiscussionPostDao so that writes are prepared before they reach the inner dao, while
 * every read is passed to it unchanged. insertAsync fills in a missing key from the root
 * database's primary key manager and stamps postLastModified. update only stamps postLastModified.
 * Both change the caller's DiscussionPost object in place, so after the call the caller sees the
 * assigned uid and the new timestamp.
 */
package db3

import androidx.paging.PagingSource
import com.ustadmobile.door.ext.getDoorPrimaryKeyManager
import com.ustadmobile.door.ext.getRootDatabase
import com.ustadmobile.door.room.RoomDatabase
import com.ustadmobile.door.util.systemTimeInMillis
import kotlinx.coroutines.flow.Flow

/**
 * Wraps DiscussionPostDao so an insert gets a key from the key manager when it has none, and
 * inserts and updates get a stamped postLastModified; reads pass straight through.
 */
class DiscussionPostDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: DiscussionPostDao
) : DiscussionPostDao() {
  /**
   * Works on the caller's object: the uid and the timestamp are written into post itself before
   * the inner insert runs.
   */
  override suspend fun insertAsync(post: DiscussionPost): Long {
    // The key manager comes from the root database, so the uid is drawn from the root database's
    // key manager rather than from the _db instance directly.
    val _doorWrapperPkManager = _db.getRootDatabase().getDoorPrimaryKeyManager()
    // Only a uid of 0 counts as unset; a post that arrives with, say, postUid 42 is inserted with
    // 42 and no key is drawn.
    if(post.postUid==0L) {
      // The key is fetched before the insert, so the row is written with its final uid rather than
      // one chosen by the inner dao.
      post.postUid = _doorWrapperPkManager.nextIdAsync(543)
    }

    // Stamped on every insert, so any postLastModified the caller set is overwritten; the "since"
    // queries compare against this value.
    post.postLastModified = systemTimeInMillis()
    _dao.insertAsync(post)
    // Returns the uid held on post, whether it was assigned above or given by the caller, and not
    // the value the inner insertAsync returns.
    return post.postUid
  }

  /**
   * Stamps postLastModified on the caller's object and then writes every column through the inner
   * dao, so an edited post counts as new for the time-based counts and paging.
   */
  override suspend fun update(post: DiscussionPost) {
    post.postLastModified = systemTimeInMillis()
    _dao.update(post)
  }

  /**
   * Every read from here on passes its arguments unchanged to _dao and returns its result as it
   * is.
   */
  override suspend fun findByUid(postUid: Long): DiscussionPost? = _dao.findByUid(postUid)

  override suspend fun findByUidAsyncOverHttp(postUid: Long): DiscussionPost? =
      _dao.findByUidAsyncOverHttp(postUid)

  override suspend fun findAllRepliesWithPosterMember(postUid: Long): List<DiscussionPostAndPosterMember> =
      _dao.findAllRepliesWithPosterMember(postUid)

  override fun findAllRepliesWithPosterMemberAsFlow(postUid: Long): Flow<List<DiscussionPostAndPosterMember>> =
      _dao.findAllRepliesWithPosterMemberAsFlow(postUid)

  override suspend fun findByUidWithPosterMember(postUid: Long): DiscussionPostAndPosterMember? =
      _dao.findByUidWithPosterMember(postUid)

  override fun findByUidWithPosterMemberAsFlow(postUid: Long): Flow<DiscussionPostAndPosterMember?> =
      _dao.findByUidWithPosterMemberAsFlow(postUid)

  override suspend fun findByUidList(postUids: List<Long>): List<DiscussionPostAndPosterMember> =
      _dao.findByUidList(postUids)

  override suspend fun getNumPostsSinceTime(since: Long): Int = _dao.getNumPostsSinceTime(since)

  override suspend fun getNumPostsSinceTimeHttpOnly(since: Long): Int =
      _dao.getNumPostsSinceTimeHttpOnly(since)

  override fun findAllPostAsPagingSource(since: Long): PagingSource<Int, DiscussionPost> =
      _dao.findAllPostAsPagingSource(since)

  override fun findAllPostAsNetworkOnlyPagingSource(since: Long): PagingSource<Int, DiscussionPost> =
      _dao.findAllPostAsNetworkOnlyPagingSource(since)

  override fun findAllPostAsNetworkWithFallbackPagingSource(since: Long): PagingSource<Int, DiscussionPost> =
      _dao.findAllPostAsNetworkWithFallbackPagingSource(since)

  override suspend fun findAllRepliesForPost(postUid: Long, nodeId: Long): List<DiscussionPost> =
      _dao.findAllRepliesForPost(postUid, nodeId)

  override suspend fun findPostAndNumReplies(postUid: Long, sinceTime: Long): DiscussionPostAndNumReplies? =
      _dao.findPostAndNumReplies(postUid, sinceTime)

  override fun findRootRepliesAsPagingSource(): PagingSource<Int, DiscussionPost> =
      _dao.findRootRepliesAsPagingSource()

  override fun findRootPostsAndNumRepliesAsPagingSource(): PagingSource<Int, DiscussionPostAndNumReplies> =
      _dao.findRootPostsAndNumRepliesAsPagingSource()

  override suspend fun findReplyPostsWithOffsetAndLimit(offset: Int, limit: Int): List<DiscussionPost> =
      _dao.findReplyPostsWithOffsetAndLimit(offset, limit)

  override fun findRootPostAndNumRepliesAsPagingSourceWithPagedParams(): PagingSource<Int, DiscussionPostAndNumReplies> =
      _dao.findRootPostAndNumRepliesAsPagingSourceWithPagedParams()

  override fun findRootPostAndNumRepliesAsPagingSourceWithAsFlow(): Flow<List<DiscussionPostAndNumReplies>> =
      _dao.findRootPostAndNumRepliesAsPagingSourceWithAsFlow()

  override suspend fun checkNodeHasPermission(postUid: Long, nodeId: Long): Boolean =
      _dao.checkNodeHasPermission(postUid, nodeId)

  override suspend fun findRepliesWithAuthCheck(postUid: Long): List<DiscussionPost> =
      _dao.findRepliesWithAuthCheck(postUid)

  override suspend fun getDiscussionPostAndAuthorName(postUid: Long): DiscussionPostAndAuthorName? =
      _dao.getDiscussionPostAndAuthorName(postUid)

  override suspend fun getDiscussionPostAndAuthorNameById(postId: Long): DiscussionPostAndAuthorName? =
      _dao.getDiscussionPostAndAuthorNameById(postId)

  override suspend fun findByName(firstName: String?): List<DiscussionPost> = _dao.findByName(firstName)
}
