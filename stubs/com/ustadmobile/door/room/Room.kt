// Stand-in for the database runtime this project imports (not served by any registry here): the base
// database class, the JDBC helper that owns connections and the invalidation tracker.
package com.ustadmobile.door.room

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.log.DoorLogger
import java.sql.Connection
import java.util.concurrent.CopyOnWriteArrayList
import javax.sql.DataSource

abstract class RoomDatabase {

    abstract val invalidationTracker: InvalidationTracker

    abstract fun createAllTables(): List<String>

    abstract fun clearAllTables()

    open val dbVersion: Int
        get() = 1

    open val dbName: String
        get() = this::class.simpleName ?: "RoomDatabase"

    abstract fun close()

    /**
     * Runs the block on one connection in one transaction: every statement the block runs on this
     * thread through this database shares that connection.
     */
    open fun runInTransaction(runnable: Runnable) {
        (jdbcRoot() as RoomJdbcImpl).jdbcImplHelper.useTransaction { runnable.run() }
    }
}

interface RoomJdbcImpl {
    val jdbcImplHelper: RoomDatabaseJdbcImplHelper
}

/**
 * Tells observers which of the database's tables were changed by a write.
 */
class InvalidationTracker(vararg tables: String) {

    val tableNames: List<String> = tables.toList()

    abstract class Observer(val tables: Array<String>) {
        abstract fun onInvalidated(tables: Set<String>)
    }

    private val observers = CopyOnWriteArrayList<Observer>()

    fun addObserver(observer: Observer) {
        observers += observer
    }

    fun removeObserver(observer: Observer) {
        observers -= observer
    }

    /**
     * The tables of this database named in the given SQL, as whole words, ignoring case.
     */
    fun tablesNamedIn(sql: String): Set<String> = tableNames.filter { table ->
        Regex("\\b${Regex.escape(table)}\\b", RegexOption.IGNORE_CASE).containsMatchIn(sql)
    }.toSet()

    fun onTablesInvalidated(tables: Set<String>) {
        if(tables.isEmpty())
            return
        observers.forEach { observer ->
            val changed = observer.tables.filter { t -> tables.any { it.equals(t, ignoreCase = true) } }
            if(changed.isNotEmpty())
                observer.onInvalidated(changed.toSet())
        }
    }
}

/**
 * Owns the use of connections for a JDBC database: each use takes a connection from the data source
 * and closes it, unless a transaction on this thread already holds one.
 */
class RoomDatabaseJdbcImplHelper(
    val dataSource: DataSource,
    val db: RoomDatabase,
    val dbUrl: String,
    val dbName: String,
    val logger: DoorLogger,
    val tableNames: List<String>,
    val invalidationTracker: InvalidationTracker,
    jdbcDbType: Int,
) {
    val dbType: Int = jdbcDbType

    private val transactionConnection = ThreadLocal<Connection?>()

    @Volatile
    var isClosed = false
        private set

    fun <R> useConnection(block: (Connection) -> R): R {
        check(!isClosed) { "Database $dbName is closed" }
        transactionConnection.get()?.also { return block(it) }
        return openConnection().use { block(it) }
    }

    /**
     * On SQLite, a connection waits for another's write lock instead of failing at once.
     */
    private fun openConnection(): Connection = dataSource.connection.also { connection ->
        if(dbType == DoorDbType.SQLITE)
            connection.createStatement().use { it.execute("PRAGMA busy_timeout = 10000") }
    }

    suspend fun <R> useConnectionAsync(block: suspend (Connection) -> R): R {
        check(!isClosed) { "Database $dbName is closed" }
        transactionConnection.get()?.also { return block(it) }
        return openConnection().use { block(it) }
    }

    fun <R> useTransaction(block: () -> R): R {
        if(transactionConnection.get() != null)
            return block()
        return useConnection { connection ->
            connection.autoCommit = false
            transactionConnection.set(connection)
            try {
                block().also { connection.commit() }
            }catch(e: Throwable) {
                connection.rollback()
                throw e
            }finally {
                transactionConnection.set(null)
                connection.autoCommit = true
            }
        }
    }

    fun close() {
        isClosed = true
        (dataSource as? AutoCloseable)?.close()
    }
}

/**
 * The database that holds the JDBC helper: wrappers and repositories hand on to the database they
 * wrap.
 */
fun RoomDatabase.jdbcRoot(): RoomDatabase = when(this) {
    is RoomJdbcImpl -> this
    is com.ustadmobile.door.DoorDatabaseWrapper<*> -> realDatabase.jdbcRoot()
    is com.ustadmobile.door.DoorDatabaseRepository -> db.jdbcRoot()
    else -> throw IllegalStateException("$this is not a JDBC database")
}

val RoomDatabase.rootJdbcHelper: RoomDatabaseJdbcImplHelper
    get() = (jdbcRoot() as RoomJdbcImpl).jdbcImplHelper
