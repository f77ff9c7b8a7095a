/*
 * Runs the four generated JDBC databases against a live PostgreSQL server, one schema per
 * database. It checks that each database creates its tables, clears and closes, generates keys,
 * serves list parameters, flows and paging, and applies received replication entities. Every test
 * builds its database through openNew, which drops the named schema before creating the tables.
 * Schemas used by more than one test, such as test_garribex, therefore start empty each time.
 * Tests share only the server and the logger, and each closes its own database at the end.
 */
package app

import androidx.paging.PagingSource
import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.ext.prepareAndUseStatement
import com.ustadmobile.door.log.NapierDoorLogger
import com.ustadmobile.door.message.DoorMessageCallback
import com.ustadmobile.door.replication.DoorReplicationEntity
import com.ustadmobile.door.replication.applyReplicationEntities
import com.ustadmobile.door.room.RoomDatabase
import db2.ExampleDatabase2_DoorWrapper
import db2.ExampleDatabase2_JdbcImpl
import db2.ExampleEntity2
import db2.ExampleSyncableEntity
import db3.DiscussionPost
import db3.ExampleDb3_DoorWrapper
import db3.ExampleDb3_JdbcImpl
import dbonly.VanillaDatabase_JdbcImpl
import garribex.GarriBex_JdbcImpl
import garribex.RepEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test
import org.postgresql.ds.PGSimpleDataSource
import javax.sql.DataSource
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The four databases on PostgreSQL (jdbcDbType 2), each in its own new schema of the server that the
 * `door.test.postgres.url` setting names.
 */
class PostgresTest {

    /**
     * A system property can override the URL; the default points at a local server and carries the
     * user in its query string. Every schema below is created on this one server.
     */
    private val pgUrl = System.getProperty("door.test.postgres.url", "jdbc:postgresql://localhost:5432/test?user=postgres")
    private val logger = NapierDoorLogger()

    /**
     * Drops the schema with CASCADE over a plain connection first, so rows left by an earlier test
     * or a failed run cannot upset the zero counts and consecutive-key checks. Only then does it
     * ask ServerSettings for a data source bound to that schema, build the database through the
     * given factory and return what createTablesIfNew gives back.
     */
    private fun <T : RoomDatabase> openNew(schema: String, create: (DataSource, String, Int) -> T): T {
        PGSimpleDataSource().apply { setURL(pgUrl) }.connection.use { connection ->
            connection.createStatement().use { it.execute("DROP SCHEMA IF EXISTS $schema CASCADE") }
        }
        val (dataSource, url, dbType) = ServerSettings(postgresUrl = pgUrl).dataSourceFor(schema)
        // Fails early, before any table is created, if the settings do not classify this URL as
        // PostgreSQL.
        assertEquals(DoorDbType.POSTGRES, dbType)
        return create(dataSource, url, dbType).createTablesIfNew()
    }

    /**
     * Runs a read-only query and reads column 1 of the first row as an Int. The result of next()
     * is not checked, so the query must return at least one row, as COUNT(*) does.
     */
    private fun RoomDatabase.count(sql: String) = prepareAndUseStatement(sql, readOnly = true) { stmt ->
        stmt.executeQuery().use { it.next(); it.getInt(1) }
    }

    @Test
    fun eachDatabaseCreatesClearsAndClosesOnAnEmptySchema() {
        // Each database is paired with one of its tables, so the loop below can count rows before
        // clearing and after closing.
        val databases = listOf(
            openNew("test_vanilla") { ds, url, type -> VanillaDatabase_JdbcImpl(null, ds, url, "VanillaDatabase", 30, type, logger) } to "VanillaEntity",
            openNew("test_garribex") { ds, url, type -> GarriBex_JdbcImpl(null, ds, url, "GarriBex", 30, type, logger) } to "RepEntity",
            openNew("test_db2") { ds, url, type -> ExampleDatabase2_JdbcImpl(null, ds, url, "ExampleDatabase2", 30, type, logger) } to "ExampleEntity2",
            openNew("test_db3") { ds, url, type -> ExampleDb3_JdbcImpl(null, ds, url, "ExampleDb3", 30, type, logger) } to "DiscussionPost",
        )
        // A fresh schema holds no rows. After clearAllTables, _doorwayinfo still has exactly one
        // row, so clearing keeps that record. After close, any statement fails with
        // IllegalStateException.
        databases.forEach { (db, table) ->
            assertEquals(0, db.count("SELECT COUNT(*) FROM $table"))
            db.clearAllTables()
            assertEquals(1, db.count("SELECT COUNT(*) FROM _doorwayinfo"))
            db.close()
            assertFailsWith<IllegalStateException> { db.count("SELECT COUNT(*) FROM $table") }
        }
    }

    /**
     * Covers keys drawn from the server, a list parameter, a flow that emits again on insert, and
     * a one-row page.
     */
    @Test
    fun garriBexKeysFromSequencesListParamFlowAndPaging() = runBlocking {
        val db = openNew("test_garribex") { ds, url, type -> GarriBex_JdbcImpl(null, ds, url, "GarriBex", 30, type, logger) }
        val dao = db.repDao
        val firstKey = dao.insert(RepEntity().apply { reString = "a" })
        val secondKey = dao.insertAsync(RepEntity().apply { reString = "b"; reBoolean = true })
        // Two inserts in a row must get consecutive keys, for example 1 then 2.
        assertEquals(firstKey + 1, secondKey)
        assertEquals(true, dao.findByUid(secondKey)?.reBoolean)
        // Only "a" and "b" exist, so "c" in the list matches nothing; sorting removes any
        // dependence on row order.
        assertEquals(listOf("a", "b"), dao.findInStringList(listOf("a", "b", "c")).mapNotNull { it.reString }.sorted())

        val emissions = mutableListOf<Int>()
        // take(2) ends the collector after two emissions, each recorded as a list size.
        val collector = launch { dao.findAllAsFlow().take(2).collect { emissions += it.size } }
        // Yields until the first emission arrives or the collector ends, so the later insert is
        // seen only by the second emission. Without this wait, the first emission could already
        // hold three rows and the expected [2, 3] would fail.
        while(emissions.isEmpty() && collector.isActive) yield()
        // A refresh with no key and load size 1 over two rows returns one row and nextKey 1, the
        // offset where the next page starts.
        val page = dao.findAllPaged().load(PagingSource.LoadParams.Refresh(null, 1, false)) as PagingSource.LoadResult.Page
        assertEquals(1 to 1, page.data.size to page.nextKey)
        dao.insert(RepEntity().apply { reString = "c" })
        // Waits until the insert of "c" has produced the second emission, of size 3.
        collector.join()
        assertEquals(listOf(2, 3), emissions)
        db.close()
    }

    @Test
    fun garriBexAppliesReceivedEntitiesInTheirPostgresForm() = runBlocking {
        val db = openNew("test_garribex") { ds, url, type -> GarriBex_JdbcImpl(null, ds, url, "GarriBex", 30, type, logger) }
        // Every call uses rePrimaryKey 7, so both batches target one row; the given time is used
        // as both the entity time and reLastChangeTime.
        fun received(num: Int, time: Long) = DoorReplicationEntity(500, time, buildJsonObject {
            put("rePrimaryKey", 7); put("reLastChangedBy", 1); put("reLastChangeTime", time)
            put("reNumField", num); put("reString", "v$num"); put("reBoolean", true)
        })
        db.applyReplicationEntities(listOf(received(1, 100)))
        db.applyReplicationEntities(listOf(received(2, 200), DoorReplicationEntity(50, 3, buildJsonObject {
            put("waUid", 8); put("waVersionId", 3); put("waAttachmentUri", "file:a"); put("waMd5", "m"); put("waSize", 4)
        })))
        // After applying time 100 and then time 200, the row holds 2, "v2" and 200, the values of
        // the later change.
        assertEquals(Triple(2, "v2", 200L), db.repDao.findByUid(7)?.let { Triple(it.reNumField, it.reString, it.reLastChangeTime) })
        // The table 50 entity sent in the same batch is stored as well and is found by its waUid
        // 8.
        assertEquals("m", db.repWithAttachmentDao.findByUid(8)?.waMd5)
        db.close()
    }

    @Test
    fun exampleDatabase2AdaptersNullableBooleanAndListParam() = runBlocking {
        val jdbc = openNew("test_db2") { ds, url, type -> ExampleDatabase2_JdbcImpl(null, ds, url, "ExampleDatabase2", 30, type, logger) }
        val db = ExampleDatabase2_DoorWrapper(jdbc, 1L, DoorMessageCallback(), logger, "ExampleDatabase2")
        val dao = db.exampleDao2()
        val uid = dao.insertAbort(ExampleEntity2().apply { name = "first"; someNumber = 5 })
        // This reuses the first insert's uid, so the ignore adapter leaves "first" in place.
        dao.insertIgnore(ExampleEntity2().apply { this.uid = uid; name = "ignored" })
        assertEquals("first", dao.findByUid(uid)?.name)
        // The upsert replaces the row and sets rewardsCardNumber 9, which the lookup by 9 then
        // finds. The lookup by null finds nothing, because the only row no longer has a null
        // there.
        dao.insertUpsert(ExampleEntity2().apply { this.uid = uid; name = "upserted"; rewardsCardNumber = 9 })
        assertEquals("upserted", dao.findByUid(uid)?.name)
        assertEquals(uid, dao.findWithNullableIntAsync(9)?.uid)
        assertNull(dao.findWithNullableIntAsync(null))

        val syncDao = db.exampleSyncableDao()
        val keys = syncDao.insertAndReturnList(listOf(ExampleSyncableEntity().apply { esNumber = 1 },
            ExampleSyncableEntity().apply { esNumber = 2 }))
        // The keys are compared as sets, so the order of query results does not matter.
        assertEquals(keys.toSet(), syncDao.findByListParam(keys).map { it.esUid }.toSet())
        db.close()
    }

    @Test
    fun exampleDb3InsertDifferentlyNullableBooleanAndReceivedMessage() = runBlocking {
        val jdbc = openNew("test_db3") { ds, url, type -> ExampleDb3_JdbcImpl(null, ds, url, "ExampleDb3", 30, type, logger) }
        val db = ExampleDb3_DoorWrapper(jdbc, 1L, DoorMessageCallback(), logger, "ExampleDb3")
        // The row inserted here is the only one the above-6 query returns.
        db.exampleEntity3Dao.insertDifferently(7, "different", 1000)
        assertEquals(listOf("different"), db.exampleEntity3Dao.findAllWithCardNumAbove(6).map { it.name })

        // encodeDefaults makes the JSON carry every field, including fields left at their default.
        val json = Json { encodeDefaults = true }
        // Builds a table 543 entity for post 42 whose entity time and postLastModified are both
        // the given value.
        fun received(title: String, lastModified: Long) = DoorReplicationEntity(543, lastModified, json.encodeToJsonElement(
            DiscussionPost.serializer(), DiscussionPost().apply {
                postUid = 42; postTitle = title; postLastModified = lastModified; isBanned = true
            }).jsonObject)
        // The newer change (200) is applied first and the older one (100) second. The check below
        // shows the older change did not overwrite the title, and isBanned stays true.
        jdbc.applyReplicationEntities(listOf(received("newer", 200)))
        jdbc.applyReplicationEntities(listOf(received("older", 100)))
        val post = db.discussionPostDao.findByUid(42)
        assertEquals("newer" to true, post?.postTitle to post?.isBanned)
        // Post 42 has no replies, so the first value of the flow is an empty list.
        assertTrue(db.discussionPostDao.findAllRepliesWithPosterMemberAsFlow(42).first().isEmpty())
        db.close()
    }
}
