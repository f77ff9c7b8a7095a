/*
 * Tests the GarriBex database through its wrapper on SQLite, and in the last test through a
 * repository built over it. Each test calls open for a new database file in its own temp dir, with
 * every table created, plus the wrapper. db serves raw SQL, the key manager and calls that skip
 * the wrapper. The tests cover clearing and closing, the RepDao insert, update and query variants
 * with their keys and stamped times, a flow and a PagingSource reacting to inserts, the attachment
 * and composite-key DAOs, getDaoByClass, and repository writes reaching the local tables.
 */
package garribex

import androidx.paging.PagingSource
import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.RepositoryConfig
import com.ustadmobile.door.entities.DoorNode
import com.ustadmobile.door.ext.execSqlBatch
import com.ustadmobile.door.ext.getDoorPrimaryKeyManager
import com.ustadmobile.door.ext.prepareAndUseStatement
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import com.ustadmobile.door.log.NapierDoorLogger
import com.ustadmobile.door.message.DoorMessageCallback
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir
import org.sqlite.SQLiteDataSource
import java.io.File
import kotlin.test.*

class GarriBexTest {
    @TempDir
    lateinit var tmp: File

    private fun open(): Pair<GarriBex_JdbcImpl, GarriBex_DoorWrapper> {
        val url = "jdbc:sqlite:$tmp/garribex.db"
        val db = GarriBex_JdbcImpl(null, SQLiteDataSource().apply { setUrl(url) }, url, "GarriBex", 30, DoorDbType.SQLITE, NapierDoorLogger())
        db.execSqlBatch(*db.createAllTables().toTypedArray())
        return db to GarriBex_DoorWrapper(db, 1234L, DoorMessageCallback(), NapierDoorLogger(), "GarriBex")
    }

    // reNumField starts at 1, so the later updates to 9 and 5 show a change.
    private fun rep(s: String?) = RepEntity().apply { reString = s; reNumField = 1 }

    // Reads the int from the first row only.
    private fun count(db: GarriBex, sql: String) = db.prepareAndUseStatement(sql) { s ->
        s.executeQuery().useResults { r -> r.mapNextRow { r.getInt(1) } }
    }

    @Test
    fun tablesCreatedClearedAndClosed() {
        val (db, w) = open()
        w.repDao.insert(rep("a"))
        w.repWithAttachmentDao.insert(RepEntityWithAttachment())
        w.compositePkDao.insert(CompositePkEntity().apply { code1 = 1; code2 = 2 })
        w.clearAllTables()
        assertEquals(0, w.repDao.countEntities())
        assertEquals(0, count(db, "SELECT COUNT(*) FROM RepEntityWithAttachment"))
        assertNull(w.compositePkDao.findByPKs(1, 2))
        // Reads dbVersion: the version row stays, with value 1, after clearing.
        assertEquals(1, count(db, "SELECT dbVersion FROM _doorwayinfo"))
        w.close()
        // Closing the wrapper closes the JDBC database, so even db's own DAO then fails.
        assertFails { db.repDao.countEntities() }
    }

    @Test
    fun repDaoCallsThroughWrapperTakeKeysAndStampTime() = runBlocking {
        val (db, w) = open()
        val dao = w.repDao
        val before = System.currentTimeMillis()
        val e1 = rep("a")
        // The sync, async and HTTP-named inserts each return the key they used, and the first also
        // writes it back into e1.
        val keys = listOf(dao.insert(e1), dao.insertAsync(rep("b")), dao.insertHttp(rep("c")))
        dao.insertList(listOf(rep("d"), rep("e")))
        dao.interfaceInsertFun(rep("f"))
        // An explicit key is kept and returned, and takes nothing from the key manager.
        assertEquals(42L, dao.insert(rep("g").apply { rePrimaryKey = 42L }))
        assertEquals(e1.rePrimaryKey, keys[0])
        val all = dao.findAllAsync()
        assertEquals(7, dao.countEntities())
        // Six inserts drew keys from table 500's counter one after another. If the first was K,
        // they are K to K + 5 and next is K + 6, so next - 6 until next gives exactly those keys,
        // plus 42.
        val next = db.getDoorPrimaryKeyManager().nextId(500)
        assertEquals((next - 6 until next).toSet() + 42L, all.map { it.rePrimaryKey }.toSet())
        assertTrue(all.map { it.rePrimaryKey }.containsAll(keys))
        assertTrue(all.all { it.reLastChangeTime >= before })

        e1.reNumField = 9
        // e1 carries its key from the insert, so update finds its row.
        dao.update(e1)
        assertEquals(9, dao.findByUid(keys[0])?.reNumField)
        val e2 = dao.findByUidAsync(keys[1])!!.apply { reString = "b2" }
        dao.updateAsync(e2)
        assertEquals("b2", dao.findByUidAsync(keys[1])?.reString)
        assertNull(dao.findByUid(-1L))

        // zz matches nothing, and an empty list gives an empty result.
        assertEquals(setOf("a", "c"), dao.findInStringList(listOf("a", "c", "zz")).map { it.reString }.toSet())
        assertEquals(emptyList(), dao.findInStringList(emptyList()))
        assertEquals(7L, dao.sqliteOnlyFun(3, 7))

        // With no SyncNode row yet this gives 0; after a row with nodeClientId 77 is inserted, it
        // gives 77.
        assertEquals(0L, dao.selectSyncNodeId())
        db.prepareAndUseStatement("INSERT INTO SyncNode (nodeClientId) VALUES (?)") { it.setLong(1, 77L); it.executeUpdate() }
        assertEquals(77L, dao.selectSyncNodeId())

        dao.insertDoorNode(DoorNode().apply { nodeId = 5L; auth = "x" })
        dao.insertDoorNodeAsync(DoorNode().apply { nodeId = 6L; auth = "y" })
        // Both the sync and the async inserts land.
        assertEquals(2, count(db, "SELECT COUNT(*) FROM DoorNode"))
    }

    @Test
    fun flowEmitsAgainAfterInsert() = runBlocking {
        val w = open().second
        // onEach runs before take sees each value. The first, empty list triggers one insert,
        // which must bring a second emission of one row; a non-empty first list would insert
        // nothing, and the timeout would fail.
        val sizes = withTimeout(10_000) {
            w.repDao.findAllAsFlow().map { it.size }
                .onEach { if (it == 0) w.repDao.insertAsync(rep("a")) }
                .take(2).toList()
        }
        assertEquals(listOf(0, 1), sizes)
    }

    @Test
    fun pagingPagesAndIsInvalidatedByInsert() = runBlocking {
        val w = open().second
        w.repDao.insertList(listOf(rep("a"), rep("b"), rep("c")))
        val src = w.repDao.findAllPaged()
        val first = src.load(PagingSource.LoadParams.Refresh(null, 2, false)) as PagingSource.LoadResult.Page
        assertEquals(2, first.data.size)
        // nextKey 2 is the offset of the next page. Rows 0 and 1 came back, so loading from 2
        // gives the last row.
        assertEquals(2, first.nextKey)
        val last = src.load(PagingSource.LoadParams.Append(2, 2, false)) as PagingSource.LoadResult.Page
        assertEquals(1, last.data.size)
        // The short last page ends with a null nextKey.
        assertNull(last.nextKey)
        assertFalse(src.invalid)
        w.repDao.insert(rep("d"))
        // Polls every 10 ms so that the invalidation may arrive after insert returns; the timeout
        // turns a missing one into a failure.
        withTimeout(5_000) { while (!src.invalid) kotlinx.coroutines.delay(10) }
    }

    @Test
    fun attachmentDaoThroughWrapper() {
        val dao = open().second.repWithAttachmentDao
        val a = RepEntityWithAttachment().apply { waMd5 = "m1"; waSize = 1 }
        val uid = dao.insert(a)
        assertNotEquals(0L, uid)
        // insert sets a positive waVersionId on the entity.
        assertTrue(a.waVersionId > 0)
        // Replacing with the same uid rewrites the row, here changing md5 to m2.
        dao.replace(RepEntityWithAttachment().apply { waUid = uid; waMd5 = "m2" })
        assertEquals("m2", dao.findByUid(uid)?.waMd5)
        a.waSize = 3
        // a still holds md5 m1, and md5 reading m1 again afterwards shows that update writes every
        // column of a, not just the size of 3.
        dao.update(a)
        assertEquals(3, dao.findByUid(uid)?.waSize)
        assertEquals("m1", dao.findByUid(uid)?.waMd5)
    }

    @Test
    fun compositePkDaoUsesBothKeys() {
        val dao = open().second.compositePkDao
        fun cp(c2: Long, n: String?) = CompositePkEntity().apply { code1 = 1; code2 = c2; name = n }
        dao.insert(cp(1, "a"))
        dao.insert(cp(2, "b"))
        // Update matches on both codes, so only (1, 2) is renamed to c.
        dao.update(cp(2, "c"))
        assertEquals("a", dao.findByPKs(1, 1)?.name)
        assertEquals("c", dao.findByPKs(1, 2)?.name)
        // Delete finds the row by its codes; the null name plays no part.
        dao.delete(cp(1, null))
        assertNull(dao.findByPKs(1, 1))
        assertNotNull(dao.findByPKs(1, 2))
    }

    @Test
    fun getDaoByClassGivesEachDaoAndRefusesOthers() {
        val w = open().second
        assertSame(w.repDao, w.getDaoByClass(RepDao::class))
        assertSame(w.compositePkDao, w.getDaoByClass(CompositePkDao::class))
        assertSame(w.repWithAttachmentDao, w.getDaoByClass(RepWithAttachmentDao::class))
        // String isn't a DAO of this database.
        assertFailsWith<IllegalArgumentException> { w.getDaoByClass(String::class) }
    }

    @Test
    fun repoWritesLandLocally() = runBlocking<Unit> {
        val (db, w) = open()
        val repo = GarriBex_Repo(w, db, RepositoryConfig(Any(), "http://localhost:1/", 1L, "auth", HttpClient(), Json))
        val k = repo.repDao.insertAsync(rep("r"))
        // Written through the repository and read back through db's own DAO, so the rows reached
        // the local tables.
        repo.repDao.update(db.repDao.findByUid(k)!!.apply { reNumField = 5 })
        assertEquals(5, db.repDao.findByUid(k)?.reNumField)
        val uid = repo.repWithAttachmentDao.insert(RepEntityWithAttachment().apply { waMd5 = "m" })
        assertEquals("m", db.repWithAttachmentDao.findByUid(uid)?.waMd5)
        // This repository throws on access to the composite-key DAO.
        assertFailsWith<IllegalStateException> { repo.compositePkDao }
    }
}
