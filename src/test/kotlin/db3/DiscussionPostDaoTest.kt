/*
 * Tests the discussion-post DAO on a new SQLite file for each test. withPosts builds the tables
 * and wraps the JDBC database. It then seeds one member and a small tree of posts, runs the test
 * body, and closes the database even if an assertion fails. The fields it sets hold the seeded
 * keys that the bodies check against. The tests cover lookups, joins and counts, then permission
 * and update, then flows that must emit again after a write, and last PagingSources, read by
 * pagesOf, that must turn invalid after an insert.
 */
package db3

import androidx.paging.PagingSource
import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.ext.execSqlBatch
import com.ustadmobile.door.ext.getDoorPrimaryKeyManager
import com.ustadmobile.door.log.NapierDoorLogger
import com.ustadmobile.door.message.DoorMessageCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DiscussionPostDaoTest {

    @TempDir
    lateinit var tempDir: File

    lateinit var db: ExampleDb3_JdbcImpl
    lateinit var dao: DiscussionPostDao
    /**
     * Taken just before the seeded wrapper inserts. It is the lower bound for their stamped
     * postLastModified and the cutoff that every since-time query here uses.
     */
    var before = 0L
    var annUid = 0L
    /**
     * These keys come from one counter in insert order, so p1 < p2 < r1 < r2 < r3; the offset and
     * paging checks below depend on that order.
     */
    var p1 = 0L
    var p2 = 0L
    var r1 = 0L
    var r2 = 0L
    var r3 = 0L

    /**
     * Leaves postUid unset so that insertAsync supplies the key. A replyTo of 0 marks a root post,
     * as p1 and p2 use.
     */
    private fun post(replyTo: Long, poster: Long, title: String) = DiscussionPost().apply {
        postReplyToPostUid = replyTo
        posterMemberUid = poster
        postTitle = title
    }

    /**
     * Member Ann posts root p1 and replies r1 (to p1) and r3 (to p2); member 999 (not in Member)
     * posts root p2 and reply r2 (to p1). Root post 7 by Ann is older (time 5), put in unwrapped.
     */
    private fun withPosts(block: suspend () -> Unit) = runBlocking {
        val url = "jdbc:sqlite:${tempDir}/db3.db"
        db = ExampleDb3_JdbcImpl(null, org.sqlite.SQLiteDataSource().apply { setUrl(url) }, url,
            "ExampleDb3", 30, DoorDbType.SQLITE, NapierDoorLogger())
        // The file is new, so every table is created here before any DAO call.
        db.execSqlBatch(*db.createAllTables().toTypedArray())
        // The wrapper has node id 1234. Inserts through its DAOs get a key from the primary key
        // manager and a stamped postLastModified, as the checks on r2 show.
        val wrapper = ExampleDb3_DoorWrapper(db, 1234L, DoorMessageCallback(), NapierDoorLogger(), "ExampleDb3")
        dao = wrapper.discussionPostDao
        before = System.currentTimeMillis()
        annUid = wrapper.memberDao.insertAsync(Member().apply { firstName = "Ann"; lastName = "Lee" })
        p1 = dao.insertAsync(post(0, annUid, "p1"))
        // Poster 999 has no Member row. Joins therefore give p2 and r2 a null posterMember, while
        // the posts themselves still come back.
        p2 = dao.insertAsync(post(0, 999, "p2"))
        r1 = dao.insertAsync(post(p1, annUid, "r1"))
        r2 = dao.insertAsync(post(p1, 999, "r2"))
        r3 = dao.insertAsync(post(p2, annUid, "r3"))
        // Inserted through the JDBC database's own DAO, so postUid 7 and postLastModified 5 stay
        // as given and no key is taken from the manager. Time 5 is far below before, which keeps
        // post 7 out of every since-before query.
        db.discussionPostDao.insertAsync(post(0, annUid, "old").apply { postUid = 7; postLastModified = 5 })
        // Closing in finally releases the file even when the body throws.
        try { block() } finally { db.close() }
    }

    private fun List<DiscussionPost>.uids() = map { it.postUid }

    @Test
    fun givenPostsWhenQueriedThenGiveTheirRows() = withPosts {
        val after = System.currentTimeMillis()
        val inserted = dao.findByUid(r2)!!
        assertEquals(p1, inserted.postReplyToPostUid)
        assertEquals("r2", inserted.postTitle)
        assertTrue(inserted.postLastModified in before..after)
        // Table 543's counter last gave r3 and post 7 took none, so the next key is r3 + 1; any
        // extra insert in withPosts would break this.
        assertEquals(r3 + 1, db.getDoorPrimaryKeyManager().nextId(543))
        // Called on the wrapper, with no repository, this call still reads the local row.
        assertEquals("p2", dao.findByUidAsyncOverHttp(p2)!!.postTitle)
        assertNull(dao.findByUid(12345))

        // Sorted because the query's row order isn't checked.
        val replies = dao.findAllRepliesWithPosterMember(p1).sortedBy { it.discussionPost!!.postUid }
        assertEquals(listOf(r1, r2), replies.map { it.discussionPost!!.postUid })
        assertEquals("Ann", replies[0].posterMember!!.firstName)
        assertNull(replies[1].posterMember)
        assertEquals("Lee", dao.findByUidWithPosterMember(p1)!!.posterMember!!.lastName)
        assertNull(dao.findByUidWithPosterMember(p2)!!.posterMember)
        assertNull(dao.findByUidWithPosterMember(12345))
        // The unknown uid 12345 is dropped, and comparing as a set ignores row order.
        assertEquals(setOf(p1, r2), dao.findByUidList(listOf(p1, r2, 12345)).map { it.discussionPost!!.postUid }.toSet())
        assertEquals(listOf(), dao.findByUidList(listOf()))

        // Five wrapper inserts were stamped at or after before. Post 7, at time 5, is counted only
        // from time 0, which gives 6.
        assertEquals(5, dao.getNumPostsSinceTime(before))
        assertEquals(6, dao.getNumPostsSinceTimeHttpOnly(0))
        // Replies to p1 are r1 by Ann and r2 by 999; passing annUid leaves only r2.
        assertEquals(listOf(r2), dao.findAllRepliesForPost(p1, annUid).uids())
        assertEquals(listOf(r3), dao.findRepliesWithAuthCheck(p2).uids())
        // Replies in key order are r1, r2, r3, and offset 1 with limit 2 skips r1.
        assertEquals(listOf(r2, r3), dao.findReplyPostsWithOffsetAndLimit(1, 2).uids())

        // Counts replies to p1 modified since the given time: r1 and r2 give 2 from before, and
        // none from after + 1. An unknown post gives null rather than a zero count.
        val withReplies = dao.findPostAndNumReplies(p1, before)!!
        assertEquals(p1, withReplies.discussionPost!!.postUid)
        assertEquals(2, withReplies.numReplies)
        assertEquals(0, dao.findPostAndNumReplies(p1, after + 1)!!.numReplies)
        assertNull(dao.findPostAndNumReplies(12345, 0))

        val named = dao.getDiscussionPostAndAuthorName(p1)!!
        assertEquals(listOf("Ann", "Lee", "p1"), listOf(named.firstName, named.lastName, named.discussionPost!!.postTitle))
        val unnamed = dao.getDiscussionPostAndAuthorNameById(p2)!!
        assertEquals(listOf(null, "p2"), listOf(unnamed.firstName, unnamed.discussionPost!!.postTitle))
        assertNull(dao.getDiscussionPostAndAuthorName(12345))
        // Every post whose poster is named Ann, root and reply alike, including post 7.
        assertEquals(setOf(7L, p1, r1, r3), dao.findByName("Ann").uids().toSet())
        assertEquals(listOf(), dao.findByName(null))
    }

    @Test
    fun givenPermissionAndUpdateWhenCalledThenFollowTheirRules() = withPosts {
        // A member has permission on a post it posted or replied to, and on no other.
        assertTrue(dao.checkNodeHasPermission(p1, annUid))
        // Ann didn't post p2 but replied to it with r3, which is enough.
        assertTrue(dao.checkNodeHasPermission(p2, annUid))
        assertFalse(dao.checkNodeHasPermission(p1, 5555))

        // Post 7 is changed and written back through the wrapper's update.
        val old = dao.findByUid(7)!!.apply { postTitle = "edited"; isBanned = true }
        dao.update(old)
        val updated = dao.findByUid(7)!!
        assertEquals(listOf<Any?>("edited", true, 0L), listOf(updated.postTitle, updated.isBanned, updated.postReplyToPostUid))
        // The wrapper's update restamps postLastModified from 5 to at least before, so the
        // since-before count rises from 5 to 6.
        assertTrue(updated.postLastModified >= before)
        assertEquals(6, dao.getNumPostsSinceTime(before))
    }

    /**
     * The write waits for the first emission, so the second emission can only come from that write
     * and not from the initial query. take(2) ends collection, and the timeout turns a missing
     * second emission into a failure rather than a hang. Completing the already completed deferred
     * on later emissions does nothing.
     */
    private suspend fun <T> emitsAgain(flow: Flow<T>, write: suspend () -> Unit): List<T> = coroutineScope {
        val first = CompletableDeferred<Unit>()
        val emissions = async { flow.onEach { first.complete(Unit) }.take(2).toList() }
        first.await()
        write()
        withTimeout(5000) { emissions.await() }
    }

    @Test
    fun givenFlowsWhenTheirTableIsWrittenThenEmitAgain() = withPosts {
        val replies = emitsAgain(dao.findAllRepliesWithPosterMemberAsFlow(p1)) {
            // Replies to p1 go from r1 and r2 to r1, r2 and r4.
            dao.insertAsync(post(p1, annUid, "r4"))
        }
        assertEquals(listOf(2, 3), replies.map { it.size })

        val withPoster = emitsAgain(dao.findByUidWithPosterMemberAsFlow(p2)) {
            // Only Member is written, so p2 emitting again shows that this flow also watches the
            // joined Member table. The new row with uid 999 becomes p2's poster.
            db.memberDao.insertAsync(Member().apply { memberUid = 999; firstName = "Bo" })
        }
        assertEquals(listOf(null, "Bo"), withPoster.map { it!!.posterMember?.firstName })

        // Root posts are 7, p1 and p2, with reply counts 0, 3 (r1, r2 and r4 from above) and 1
        // (r3). Adding r5 to p2 turns the last count into 2.
        val roots = emitsAgain(dao.findRootPostAndNumRepliesAsPagingSourceWithAsFlow()) {
            dao.insertAsync(post(p2, annUid, "r5"))
        }
        assertEquals(listOf(listOf(0, 3, 1), listOf(0, 3, 2)), roots.map { list -> list.map { it.numReplies } })
        assertEquals(listOf(7L, p1, p2), roots[1].map { it.discussionPost!!.postUid })
    }

    /**
     * Loads every page of two rows, following nextKey.
     */
    private suspend fun <T : Any> pagesOf(source: PagingSource<Int, T>): List<List<T>> {
        val pages = mutableListOf<List<T>>()
        var key: Int? = null
        do {
            // Every load is a Refresh carrying the key, which is null for the first page. The cast
            // throws if the source gives an error or invalid result.
            val page = source.load(PagingSource.LoadParams.Refresh(key, 2, false)) as PagingSource.LoadResult.Page
            pages += page.data
            key = page.nextKey
        } while(key != null)
        return pages
    }

    @Test
    fun givenPagingSourcesWhenLoadedThenPageRowsAndInvalidateOnWrite() = withPosts {
        // The older post 7 is left out of the three sources by time.
        val sinceSources = listOf(dao.findAllPostAsPagingSource(before),
            dao.findAllPostAsNetworkOnlyPagingSource(before), dao.findAllPostAsNetworkWithFallbackPagingSource(before))
        // The five seeded posts in key order, two per page: [p1, p2], [r1, r2], [r3].
        sinceSources.forEach { source ->
            assertEquals(listOf(listOf(p1, p2), listOf(r1, r2), listOf(r3)), pagesOf(source).map { it.uids() })
        }
        // The three replies r1, r2 and r3, split into two and one.
        val rootReplies = dao.findRootRepliesAsPagingSource()
        assertEquals(listOf(listOf(r1, r2), listOf(r3)), pagesOf(rootReplies).map { it.uids() })

        val rootSources = listOf(dao.findRootPostsAndNumRepliesAsPagingSource(),
            dao.findRootPostAndNumRepliesAsPagingSourceWithPagedParams())
        rootSources.forEach { source ->
            val pages = pagesOf(source)
            // There is no time filter here, so post 7 leads. The counts are 0 for 7, 2 for p1 (r1,
            // r2) and 1 for p2 (r3).
            assertEquals(listOf(listOf(7L, p1), listOf(p2)), pages.map { page -> page.map { it.discussionPost!!.postUid } })
            assertEquals(listOf(0, 2, 1), pages.flatten().map { it.numReplies })
        }

        val allSources = sinceSources + rootReplies + rootSources
        assertTrue(allSources.none { it.invalid })
        // One insert into the post table must invalidate all six sources. This is checked at once
        // after insertAsync returns, with no wait.
        dao.insertAsync(post(0, annUid, "new"))
        assertTrue(allSources.all { it.invalid })
    }
}
