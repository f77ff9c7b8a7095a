/*
 * Tests the ExampleDb3 database through its wrapper, on a new SQLite file per test: setup creates
 * the tables and the wrapper, and tearDown closes the database. Calls go through the wrapper's
 * DAOs, while count runs single-value SQL straight on the JDBC database to see what landed.
 * assertKeyAndTime checks the key and time that a wrapper insert wrote back into the entity.
 * emissionsAround captures a flow's value before and after a write. The tests cover creating,
 * clearing and closing, each DAO's queries, and getDaoByClass.
 */
package db3

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.ext.execSqlBatch
import com.ustadmobile.door.ext.getDoorPrimaryKeyManager
import com.ustadmobile.door.ext.prepareAndUseStatement
import com.ustadmobile.door.log.NapierDoorLogger
import com.ustadmobile.door.message.DoorMessageCallback
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.sqlite.SQLiteDataSource
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ExampleDb3LocalTest {

    @TempDir
    lateinit var tempDir: File

    private lateinit var db: ExampleDb3_JdbcImpl

    /**
     * The DAOs taken from this are what the tests check; db is kept for raw SQL and the key
     * manager.
     */
    private lateinit var wrapper: ExampleDb3_DoorWrapper

    @BeforeEach
    fun setup() {
        val url = "jdbc:sqlite:${tempDir}/db3.db"
        db = ExampleDb3_JdbcImpl(null, SQLiteDataSource().apply { setUrl(url) }, url, "ExampleDb3", 30, DoorDbType.SQLITE,
            NapierDoorLogger())
        // The tables must exist before the wrapper's DAOs run, and the file is new each time.
        db.execSqlBatch(*db.createAllTables().toTypedArray())
        wrapper = ExampleDb3_DoorWrapper(db, 1234L, DoorMessageCallback(), NapierDoorLogger(), "ExampleDb3")
    }

    @AfterEach
    fun tearDown() = db.close()

    /**
     * Reads the first column of the first row, so the query must return a row, as COUNT(*) does.
     */
    private fun count(sql: String): Int = db.prepareAndUseStatement(sql, readOnly = true) { stmt ->
        stmt.executeQuery().use { it.next(); it.getInt(1) }
    }

    /** Checks that a key came from the key manager (not the table's own sequence) and the time was stamped. */
    private fun assertKeyAndTime(tableId: Int, uid: Long, time: Long, before: Long) {
        // nextId is taken after the insert, so a uid already handed out by the manager lies below
        // it. Taking it also uses up one key from that table.
        assertTrue(uid > 1000 && db.getDoorPrimaryKeyManager().nextId(tableId) > uid)
        assertTrue(time in before..System.currentTimeMillis())
    }

    /** Gives the first emission, runs the write, and gives the emission that follows it. */
    private suspend fun <T> emissionsAround(flow: Flow<T>, write: suspend () -> Unit): Pair<T, T> =
        withTimeout(10_000) {
            coroutineScope {
                // Unlimited capacity lets the collector send without waiting for this side to
                // receive.
                val seen = Channel<T>(Channel.UNLIMITED)
                val job = launch { flow.collect { seen.send(it) } }
                // The first value comes from the flow's initial query and is read before the
                // write, so it cannot reflect that write.
                val first = seen.receive()
                // After the write, the next value is taken and the collector is cancelled. collect
                // never ends by itself, so without the cancel coroutineScope would wait until the
                // timeout.
                write()
                (first to seen.receive()).also { job.cancel() }
            }
        }

    @Test
    fun givenNewDatabase_whenCreatedClearedAndClosed_thenTablesExistRowsGoAndVersionRowStays() = runBlocking {
        // Every table the metadata lists, plus the version table.
        val tables = ExampleDb3_DoorMetadata().allTables + "_doorwayinfo"
        // The IN list names each table once, so a count equal to the list size means that all of
        // them exist.
        assertEquals(tables.size, count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN " +
            tables.joinToString(prefix = "(", postfix = ")") { "'$it'" }))
        wrapper.memberDao.insertAsync(Member().apply { firstName = "A" })
        wrapper.badgeDao.insertAsync(Badge())
        wrapper.clearAllTables()
        assertEquals(0, count("SELECT COUNT(*) FROM Member") + count("SELECT COUNT(*) FROM Badge"))
        // clearAllTables leaves the version row, with dbVersion 1, in place.
        assertEquals(1, count("SELECT COUNT(*) FROM _doorwayinfo WHERE dbVersion = 1"))
        wrapper.close()
        // Closing the wrapper closes the JDBC database under it, so direct queries then fail.
        assertFailsWith<Exception> { count("SELECT COUNT(*) FROM Member") }
        // JUnit runs only test methods that return void, so the block must end in Unit instead of
        // assertFailsWith's result.
        Unit
    }

    @Test
    fun givenWrapper_whenExampleEntity3DaoCalled_thenGivesRowsKeysAndFlowUpdates() = runBlocking {
        val dao = wrapper.exampleEntity3Dao
        val before = System.currentTimeMillis()
        val entity = ExampleEntity3().apply { cardNumber = 5; name = "five"; nullableNumber = 7 }
        val uid = dao.insertAsync(entity)
        // insertAsync writes the key back into eeUid.
        assertEquals(uid, entity.eeUid)
        // 542 is the key manager's table id that gave this key.
        assertKeyAndTime(542, uid, entity.lastUpdatedTime, before)
        val uid2 = dao.insert(ExampleEntity3().apply { cardNumber = 2 })
        assertTrue(uid2 != uid && uid2 > 1000)
        // This row's time 42 is stored as given, as the check on card 9 below shows.
        dao.insertDifferently(9, "nine", 42L)

        val found = dao.findByUid(uid)!!
        assertEquals(listOf<Any?>(5, "five", entity.lastUpdatedTime, 7),
            listOf(found.cardNumber, found.name, found.lastUpdatedTime, found.nullableNumber))
        assertNull(dao.findByUid(uid2)!!.nullableNumber)
        assertNull(dao.findByUid(-1))
        // Cards are 5, 2 and 9. Threshold 5 gives five and nine, so a card equal to the bound is
        // included.
        assertEquals(listOf("five", "nine"), dao.findAllWithCardNumAbove(5).mapNotNull { it.name }.sorted())
        assertEquals(42L, dao.findAllWithCardNumAbove(9).single().lastUpdatedTime)

        // Adds one OutgoingReplication row with table id 542, key uid and destination node 99.
        dao.insertOutgoingReplication(uid, 99L)
        assertEquals(1, count("SELECT COUNT(*) FROM OutgoingReplication WHERE destNodeId = 99 " +
            "AND orTableId = 542 AND orPk1 = $uid"))

        // There is no row 77 yet, so the flow's first value is null. An insert with eeUid 77 set
        // keeps that key and makes the flow emit the row.
        val (first, second) = emissionsAround(dao.findByUidAsFlow(77L)) {
            dao.insertAsync(ExampleEntity3().apply { eeUid = 77L; name = "new" })
        }
        assertNull(first)
        assertEquals("new", second?.name)
    }

    @Test
    fun givenWrapper_whenMemberDaoCalled_thenGivesMembersAndChecksPermission() = runBlocking {
        val dao = wrapper.memberDao
        val before = System.currentTimeMillis()
        val author = Member().apply { firstName = "Ann"; lastName = "Lee" }
        val authorUid = dao.insertAsync(author)
        // 544 is Member's table id in the key manager.
        assertKeyAndTime(544, authorUid, author.memberLastModified, before)
        val replierUid = dao.insertAsync(Member().apply { firstName = "Bob" })
        val otherUid = dao.insertAsync(Member())
        // Post 10 is Ann's root post and post 11 is Bob's reply to it. Their keys are given so
        // that the checks can name them.
        wrapper.discussionPostDao.insertAsync(DiscussionPost().apply { postUid = 10; posterMemberUid = authorUid })
        wrapper.discussionPostDao.insertAsync(DiscussionPost().apply {
            postUid = 11; postReplyToPostUid = 10; posterMemberUid = replierUid })

        assertEquals("Lee", dao.findByUid(authorUid)?.lastName)
        assertNull(dao.findByUid(-1))
        // Gives the member who posted the given post; post 12 doesn't exist.
        assertEquals(authorUid, dao.findAuthorByPostUid(10)?.memberUid)
        assertEquals("Bob", dao.findAuthorByPostUid(11)?.firstName)
        assertNull(dao.findAuthorByPostUid(12))
        assertEquals("Ann", dao.getFirstNameByMemberId(authorUid))
        // A member without a first name gives null, the same as an unknown member.
        assertNull(dao.getFirstNameByMemberId(otherUid))
        assertNull(dao.getFirstNameByMemberId(-1))

        // The poster and a replier both have permission on post 10. A member with no posts there
        // doesn't, and nobody has it on a post that doesn't exist.
        assertTrue(dao.checkMemberNodeHasPermission(10, authorUid))
        assertTrue(dao.checkMemberNodeHasPermission(10, replierUid))
        assertFalse(dao.checkMemberNodeHasPermission(10, otherUid))
        assertFalse(dao.checkMemberNodeHasPermission(12, authorUid))
    }

    @Test
    fun givenWrapper_whenBadgeDaoCalled_thenGivesBadgeWithKey() = runBlocking {
        val before = System.currentTimeMillis()
        val badge = Badge().apply { badgeName = "Gold"; badgePoints = 50 }
        val uid = wrapper.badgeDao.insertAsync(badge)
        // 1702 is Badge's table id in the key manager.
        assertKeyAndTime(1702, uid, badge.badgeLastChangeTime, before)
        val found = wrapper.badgeDao.findBadgeByUid(uid)!!
        // total isn't set by the insert and reads 0.
        assertEquals(listOf<Any?>(uid, "Gold", 50, badge.badgeLastChangeTime, 0),
            listOf(found.badgeUid, found.badgeName, found.badgePoints, found.badgeLastChangeTime, found.total))
        // No badge holds uid + 1.
        assertNull(wrapper.badgeDao.findBadgeByUid(uid + 1))
    }

    @Test
    fun givenWrapper_whenStatementEntityDaoCalled_thenStampsLctAndGivesRows() = runBlocking {
        val dao = wrapper.statementEntityDao
        val before = System.currentTimeMillis()
        // The key is the pair uidHi, uidLo. (1, 2) and (2, 1) are separate rows, and (1, 1) stays
        // empty until the flow check.
        val entity = StatementEntity().apply { uidHi = 1; uidLo = 2; name = "a" }
        dao.insertAsync(entity)
        // insertAsync stamps lct on the entity itself.
        assertTrue(entity.lct in before..System.currentTimeMillis())
        dao.insertAsync(StatementEntity().apply { uidHi = 2; uidLo = 1; name = "b" })

        assertEquals(listOf("a", "b"), dao.findAllAsync().mapNotNull { it.name }.sorted())
        assertEquals(entity.lct, dao.findByUidAsync(1, 2)?.lct)
        assertEquals("b", dao.findByUidAsync(2, 1)?.name)
        assertNull(dao.findByUidAsync(1, 1))

        val (first, second) = emissionsAround(dao.findByUidAsFlow(1, 1)) {
            dao.insertAsync(StatementEntity().apply { uidHi = 1; uidLo = 1; name = "c" })
        }
        assertNull(first)
        assertEquals("c", second?.name)
    }

    @Test
    fun givenWrapper_whenGetDaoByClass_thenGivesEachDaoAndRefusesOthers() {
        // Each of the five lookups must give the same instance that the wrapper's property gives.
        assertSame(wrapper.exampleEntity3Dao, wrapper.getDaoByClass(ExampleEntity3Dao::class))
        assertSame(wrapper.discussionPostDao, wrapper.getDaoByClass(DiscussionPostDao::class))
        assertSame(wrapper.memberDao, wrapper.getDaoByClass(MemberDao::class))
        assertSame(wrapper.badgeDao, wrapper.getDaoByClass(BadgeDao::class))
        assertSame(wrapper.statementEntityDao, wrapper.getDaoByClass(StatementEntityDao::class))
        assertTrue(wrapper.memberDao is MemberDao_DoorWrapper && wrapper.badgeDao is BadgeDao_DoorWrapper)
        // The JDBC implementation class isn't one of the DAO classes the wrapper knows, so the
        // lookup refuses it.
        assertFailsWith<IllegalArgumentException> { wrapper.getDaoByClass(ExampleEntity3Dao_JdbcImpl::class) }
    }
}
