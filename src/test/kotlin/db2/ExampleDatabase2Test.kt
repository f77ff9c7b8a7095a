/*
 * Tests ExampleDatabase2 on a fresh SQLite file per test. openDb builds the JDBC database, creates
 * every table from the statements createAllTables returns, and wraps the database in a DoorWrapper
 * with node id 1234. DAO calls go through the wrapper, whose DAOs are fetched on every access,
 * while raw SQL and the version check use the JDBC object. The tests cover insert conflict modes,
 * row counts from updates and deletes, array and raw queries, single-value defaults, a flow,
 * paging invalidation, the syncable DAO, and which DAOs the wrapper and a repository hand out.
 */
package db2

import androidx.paging.PagingSource
import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.RepositoryConfig
import com.ustadmobile.door.SimpleDoorQuery
import com.ustadmobile.door.ext.execSqlBatch
import com.ustadmobile.door.ext.prepareAndUseStatement
import com.ustadmobile.door.log.NapierDoorLogger
import com.ustadmobile.door.message.DoorMessageCallback
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.*

class ExampleDatabase2Test {

    // A new directory per test, so db2.db is always a fresh file.
    @TempDir
    lateinit var tempDir: File

    private lateinit var db: ExampleDatabase2_JdbcImpl

    private lateinit var wrapper: ExampleDatabase2_DoorWrapper

    // A getter, not a stored value: each use asks the wrapper again.
    private val dao get() = wrapper.exampleDao2()

    private val sDao get() = wrapper.exampleSyncableDao()

    @BeforeEach
    fun openDb() {
        val url = "jdbc:sqlite:$tempDir/db2.db"
        val ds = org.sqlite.SQLiteDataSource().apply { setUrl(url) }
        db = ExampleDatabase2_JdbcImpl(null, ds, url, "ExampleDatabase2", 30, DoorDbType.SQLITE, NapierDoorLogger())
        db.execSqlBatch(*db.createAllTables().toTypedArray())
        wrapper = ExampleDatabase2_DoorWrapper(db, 1234L, DoorMessageCallback(), NapierDoorLogger(), "ExampleDatabase2")
    }

    // reward defaults to null, which the nullable-parameter lookups rely on.
    private fun entity(uid: Long, name: String?, num: Long, reward: Int? = null) = ExampleEntity2().apply {
        this.uid = uid; this.name = name; someNumber = num; rewardsCardNumber = reward
    }

    // Uses insertAbort, so a uid that is already taken makes the call fail.
    private fun insertAll(vararg entities: ExampleEntity2) = entities.forEach { dao.insertAbort(it) }

    private fun syncable(num: Int, name: String) = ExampleSyncableEntity().apply { esNumber = num; esName = name }

    // After clearing, the entity tables are empty but _doorwayinfo still reports version 2. After
    // close, the DAO refuses with IllegalStateException.
    @Test
    fun givenNewDatabase_whenClearedThenClosed_thenVersionRowStaysAndUseIsRefused() {
        insertAll(entity(1, "a", 1))
        sDao.insert(syncable(1, "s"))
        wrapper.clearAllTables()
        assertEquals(0, dao.countNumEntities())
        assertEquals(emptyList(), sDao.findAll())
        val version = db.prepareAndUseStatement("SELECT dbVersion FROM _doorwayinfo", readOnly = true) {
            it.executeQuery().use { r -> r.next(); r.getInt(1) }
        }
        assertEquals(2, version)
        wrapper.close()
        assertFailsWith<IllegalStateException> { dao.countNumEntities() }
    }

    @Test
    fun givenTakenUid_whenInsertedThroughEachAdapter_thenAbortRefusesIgnoreSkipsUpsertOverwrites() {
        // Inserted with uid 0; the returned key is used from then on.
        val uid = dao.insertAbort(entity(0, "first", 1))
        assertFails { dao.insertAbort(entity(uid, "abort", 2)) }
        dao.insertIgnore(entity(uid, "ignore", 3))
        assertEquals("first", dao.findByUid(uid)?.name)
        dao.insertUpsert(entity(uid, "upsert", 4, 7))
        val found = dao.findByUid(uid)!!
        // The upsert overwrote every field, including the reward 7 the first insert lacked, and
        // the count stays 1.
        assertEquals(listOf<Any?>("upsert", 4L, 7), listOf(found.name, found.someNumber, found.rewardsCardNumber))
        assertEquals(1, dao.countNumEntities())
    }

    @Test
    fun givenEntities_whenFoundByUid_thenLinkPresentOnlyAfterInsertFromSelect() = runBlocking {
        insertAll(entity(1, "a", 10), entity(2, "b", 20))
        assertEquals("a", dao.findByUidAsync(1)?.name)
        assertNull(dao.findByUid(3))
        // Entity 1 exists, so one link row is inserted; entity 3 does not, so none is. Afterwards
        // only entity 1 has a link, and entity 2 comes back with a null link.
        assertEquals(1, dao.insertFromSelectQuery(1))
        assertEquals(0, dao.insertFromSelectQuery(3))
        assertEquals(1L, dao.findByUidWithLinkEntityAsync(1)?.link?.fkValue)
        val noLink = dao.findByUidWithLinkEntityAsync(2)!!
        assertEquals("b", noLink.name)
        assertNull(noLink.link)
    }

    @Test
    fun givenEntities_whenUpdatedAndDeleted_thenCountsOfRowsChanged() = runBlocking {
        // someNumber is uid % 2, giving 1, 0, 1, 0, 1: three odd rows (1, 3, 5) and two even ones.
        val all = (1L..5L).map { entity(it, "n$it", it % 2) }
        insertAll(*all.toTypedArray())
        assertEquals(5, dao.countNumEntitiesAsync())
        assertEquals(3, dao.updateByParam("odd", 1))
        assertEquals(2, dao.updateByParamAsync("even", 0))
        // Renames the rows with someNumber 1 to "none", and the next lookup finds them as 1, 3 and
        // 5.
        dao.updateByParamNoReturn("none", 1)
        assertEquals(listOf(1L, 3L, 5L), dao.findWithNullableParam("none").map { it.uid })
        assertEquals(emptyList(), dao.findWithNullableParam(null))
        // Uids 1 and 2 are deleted and 9 is absent, so the count is 2. Uid 3 then gives 1, uid 4
        // gives 1, and deleting uid 4 again gives 0, leaving only uid 5.
        assertEquals(2, dao.deleteList(all.take(2) + entity(9, null, 0)))
        assertEquals(1, dao.deleteListAsync(all.subList(2, 3)))
        assertEquals(1, dao.deleteSingle(all[3]))
        assertEquals(0, dao.deleteSingle(all[3]))
        assertEquals(listOf(5L), dao.findByMinSomeNumber(0).map { it.uid })
    }

    @Test
    fun givenEntities_whenQueriedByArrayMinimumAndRawQueries_thenMatchingRows() = runBlocking {
        // someNumber is 5, 10 and 15, and only entity 3 gets a link row.
        insertAll(entity(1, "a", 5, 100), entity(2, "b", 10), entity(3, "c", 15, 300))
        dao.insertFromSelectQuery(3)
        // 7 matches no uid, so the array query returns 1 and 3. The minimum of 10 includes 10,
        // giving 2 and 3.
        assertEquals(listOf(1L, 3L), dao.queryUsingArray(listOf(1, 3, 7)).map { it.uid })
        assertEquals(listOf(2L, 3L), dao.findByMinSomeNumber(10).map { it.uid })
        assertEquals(listOf(3L), dao.findAllWithRewardNumberAsList(200).map { it.uid })
        val query = SimpleDoorQuery("SELECT * FROM ExampleEntity2 WHERE someNumber > ?", arrayOf(7))
        assertEquals(listOf(2L, 3L), dao.rawQueryForList(query).map { it.uid })
        assertEquals(listOf(2L, 3L), dao.rawQueryForListAsync(query).map { it.uid })
        // The single-value raw query takes the first matching row, "b".
        assertEquals("b", dao.rawQueryForSingleValue(query)?.name)
        assertNull(dao.rawQueryForSingleValue(SimpleDoorQuery("SELECT * FROM ExampleEntity2 WHERE uid = ?", arrayOf(9))))
        val joined = SimpleDoorQuery("SELECT * FROM ExampleEntity2 LEFT JOIN ExampleLinkEntity ON uid = fkValue ORDER BY uid")
        // The left join leaves the link null for entities 1 and 2.
        assertEquals(listOf(null, null, 3L), dao.rawQueryForListWithEmbeddedVals(joined).map { it.link?.eeUid })
        // The array argument fills the one placeholder with both uids.
        val arrQuery = SimpleDoorQuery("SELECT * FROM ExampleEntity2 WHERE uid IN (?)", arrayOf(arrayOf(1L, 3L)))
        assertEquals(listOf(1L, 3L), dao.rawQueryWithArrParam(arrQuery).map { it.uid })
    }

    @Test
    fun givenEntities_whenSingleValuesFound_thenValueWhenPresentElseDefaultOrFailure() = runBlocking {
        // Entity 1 has a null reward and entity 2 has reward 42.
        insertAll(entity(1, "a", 5), entity(2, "b", 10, 42))
        assertEquals(5L, dao.findSingleNotNullableEntity(0).someNumber)
        assertEquals("b", dao.findSingleNotNullableEntityAsync(5).name)
        // When no row matches, the non-nullable entity call fails instead of returning null. In
        // the same case the non-nullable primitive falls back to 0, while its nullable counterpart
        // gives null.
        assertFails { dao.findSingleNotNullableEntity(10) }
        assertEquals(10, dao.findSingleNotNullablePrimitive(5))
        assertEquals(0, dao.findSingleNotNullablePrimitiveAsync(10))
        assertNull(dao.findSingleNullablePrimitive(0))
        assertEquals(42, dao.findSingleNullablePrimitive(5))
        assertNull(dao.findSingleNullablePrimitive(10))
        assertEquals(10L, dao.findSingleNullablePrimitiveAsync(5))
        assertNull(dao.findSingleNullablePrimitiveAsync(10))
        // A null argument matches entity 1, whose reward is null; 42 matches entity 2, and 7
        // matches nothing.
        assertEquals(1L, dao.findWithNullableIntAsync(null)?.uid)
        assertEquals(2L, dao.findWithNullableIntAsync(42)?.uid)
        assertNull(dao.findWithNullableIntAsync(7))
    }

    @Test
    fun givenFlowCollected_whenEntityInserted_thenEmitsAgain() = runBlocking {
        // UNLIMITED capacity lets the collector send without suspending. Collection runs on
        // Dispatchers.IO, and each receive waits at most 5 seconds.
        val emissions = Channel<List<ExampleEntity2>>(Channel.UNLIMITED)
        val job = launch(Dispatchers.IO) { dao.queryAllAsFlow().collect { emissions.send(it) } }
        // The first emission reflects the empty table; the insert then triggers a second emission
        // holding the single row.
        assertEquals(0, withTimeout(5000) { emissions.receive() }.size)
        insertAll(entity(1, "a", 1))
        assertEquals("a", withTimeout(5000) { emissions.receive() }.single().name)
        // Cancelling stops the endless collection, which runBlocking would otherwise wait for
        // forever.
        job.cancel()
    }

    @Test
    fun givenRewardNumbers_whenPaged_thenOffsetPagesThenInvalidatedByWrite() = runBlocking {
        // Uids 1 to 5 get rewards 10 to 50 and uid 6 gets none. The query for 20 covers uids 2 to
        // 5, served two at a time.
        insertAll(*(1L..5L).map { entity(it, "n$it", it, it.toInt() * 10) }.toTypedArray(), entity(6, "x", 6))
        val source = dao.findAllWithRewardNumberAsPagingSource(20)
        val first = source.load(PagingSource.LoadParams.Refresh(null, 2, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf(2L, 3L), first.data.map { it.uid })
        // Appending from the first page's nextKey returns 4 and 5 with no nextKey, since no
        // matching rows remain.
        val last = source.load(PagingSource.LoadParams.Append(first.nextKey!!, 2, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf(4L, 5L), last.data.map { it.uid })
        assertNull(last.nextKey)
        assertFalse(source.invalid)
        // A write to the table, even an ignore insert, marks the source invalid.
        dao.insertIgnore(entity(7, "y", 7, 70))
        assertTrue(source.invalid)
    }

    @Test
    fun givenSyncableEntities_whenEachSyncableDaoCallRuns_thenRowsMatch() = runBlocking {
        // On an empty table the nullable query gives null and the value query gives 0.
        assertNull(sDao.findOneFromWeb())
        assertEquals(0, sDao.findOneValue())
        val uid1 = sDao.insert(syncable(1, "one"))
        assertEquals(uid1, sDao.findOneFromWeb()?.esUid)
        assertEquals(1, sDao.findOneValue())
        sDao.insertList(listOf(syncable(2, "two"), syncable(3, "three")))
        val uids = sDao.insertAndReturnList(listOf(syncable(4, "four"), syncable(5, "five")))
        val uid6 = sDao.insertAsync(syncable(6, "six"))
        assertEquals(6, sDao.findAll().size)
        // Matched on esNumber; 9 matches nothing.
        assertEquals(listOf(1, 3, 5), sDao.findByListParam(listOf(1, 3, 5, 9)).map { it.esNumber })
        assertEquals("four", sDao.findByUid(uids[0])?.esName)
        assertEquals(uid6, sDao.findByName("six")?.esUid)
        sDao.updateAsync(sDao.findByUid(uid1)!!.apply { esName = "uno" })
        assertEquals(uid1, sDao.findByName("uno")?.esUid)
        assertNull(sDao.getSyncNode())
        // Raw SQL adds a SyncNode with client id 77 and an OtherSyncableEntity pointing at uid1.
        db.execSqlBatch("INSERT INTO SyncNode (nodeClientId) VALUES (77)",
            "INSERT INTO OtherSyncableEntity (osLcb, osMcsn, osLcsn, otherFk, otherNum, otherStr) VALUES (0, 0, 0, $uid1, 8, 'other')")
        assertEquals(77L, sDao.getSyncNode()?.nodeClientId)
        // The update sets esNumber to 11 and also writes the SyncNode's client id, 77, into esLcb.
        sDao.updateNumberByUid(uid1, 11)
        assertEquals(listOf(11, 77), sDao.findByUid(uid1)!!.let { listOf(it.esNumber, it.esLcb) })
        // Only uid1 has an OtherSyncableEntity, so uid6 gets a null embedded value.
        val withOther = sDao.findAllWithOtherByUid().associateBy { it.esUid }
        assertEquals("other", withOther[uid1]?.embeddedOse?.otherStr)
        assertNull(withOther[uid6]!!.embeddedOse)
        // As the check shows, the copy gets esNumber 42, a uid five times uid6, and publik true.
        sDao.insertFromSelectQuery("six", true)
        val copy = sDao.findAll().single { it.esNumber == 42 }
        assertEquals(listOf<Any?>(uid6 * 5, "six", true), listOf(copy.esUid, copy.esName, copy.publik))
    }

    @Test
    fun givenWrapperAndRepo_whenDaosRequested_thenGivenOrRefused() {
        // The wrapper hands out each of these six DAO classes and refuses any other class with
        // IllegalArgumentException.
        listOf(ExampleSyncableDao::class, ExampleDao2::class, ExampleLinkEntityDao::class,
            ExampleDaoWithInterface::class, ExampleEntityPkIntDao::class, AccessGrantDao::class).forEach {
            assertTrue(it.isInstance(wrapper.getDaoByClass(it)))
        }
        assertFailsWith<IllegalArgumentException> { wrapper.getDaoByClass(String::class) }
        // The repository URL points at port 1. The syncable insert through the repository is read
        // back from the local database, and the four DAOs listed below are refused with
        // IllegalStateException.
        val repo = ExampleDatabase2_Repo(wrapper, db,
            RepositoryConfig(Any(), "http://localhost:1/", 1L, "auth", HttpClient(), Json))
        assertIs<AccessGrantDao_Repo>(repo.accessGrantDao())
        val uid = repo.exampleSyncableDao().insert(syncable(3, "repo"))
        assertEquals("repo", sDao.findByUid(uid)?.esName)
        listOf({ repo.exampleDao2() }, { repo.exampleLinkedEntityDao() }, { repo.examlpeDaoWithInterface() },
            { repo.exampleEntityPkIntDao() }).forEach { assertFailsWith<IllegalStateException> { it() } }
    }
}
