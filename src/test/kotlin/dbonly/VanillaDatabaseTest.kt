/*
 * Checks the plain database class, with no wrapper, on a new SQLite file. Tables are created, one
 * row is inserted with raw SQL and counted, and clearAllTables empties VanillaEntity yet keeps the
 * version row. After close, any query throws IllegalStateException.
 */
package dbonly

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.ext.execSqlBatch
import com.ustadmobile.door.ext.prepareAndUseStatement
import com.ustadmobile.door.log.NapierDoorLogger
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.sqlite.SQLiteDataSource
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class VanillaDatabaseTest {

    @TempDir
    lateinit var tempDir: File

    /**
     * Reads the first column of the first row, so it also returns plain values such as dbVersion.
     */
    private fun count(db: VanillaDatabase_JdbcImpl, sql: String) = db.prepareAndUseStatement(sql, readOnly = true) { stmt ->
        stmt.executeQuery().use { it.next(); it.getInt(1) }
    }

    @Test
    fun givenNewSqliteFile_whenTablesCreatedRowWrittenAndCleared_thenRowGoneAndVersionRowStays() {
        val url = "jdbc:sqlite:${tempDir}/vanilla.db"
        val db = VanillaDatabase_JdbcImpl(null, SQLiteDataSource().apply { setUrl(url) }, url, "VanillaDatabase",
            30, DoorDbType.SQLITE, NapierDoorLogger())
        db.execSqlBatch(*db.createAllTables().toTypedArray())
        db.execSqlBatch("INSERT INTO VanillaEntity (vanillaNum, vanillaStr) VALUES (42, 'vanilla')")
        assertEquals(1, count(db, "SELECT COUNT(*) FROM VanillaEntity"))

        db.clearAllTables()
        assertEquals(0, count(db, "SELECT COUNT(*) FROM VanillaEntity"))
        // Reads dbVersion, not a count: the version row remains and holds 1.
        assertEquals(1, count(db, "SELECT dbVersion FROM _doorwayinfo"))

        db.close()
        assertFailsWith<IllegalStateException> { count(db, "SELECT COUNT(*) FROM VanillaEntity") }
    }
}
