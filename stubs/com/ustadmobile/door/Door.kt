// Stand-in for the database runtime this project imports (not served by any registry here): database
// types, statement settings, raw queries, the JDBC, wrapper and repository interfaces, the key manager,
// the insert adapter and the repository's configuration.
package com.ustadmobile.door

import com.ustadmobile.door.ext.prepareAndUseStatement
import com.ustadmobile.door.ext.prepareAndUseStatementAsync
import com.ustadmobile.door.nodeevent.NodeEventManagerCommon
import com.ustadmobile.door.replication.DoorRepositoryReplicationClient
import com.ustadmobile.door.room.RoomDatabase
import com.ustadmobile.door.room.rootJdbcHelper
import com.ustadmobile.door.util.NodeIdAuthCache
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import java.sql.PreparedStatement
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.sql.DataSource
import kotlin.reflect.KClass

object DoorDbType {
    const val SQLITE = 1
    const val POSTGRES = 2
}

data class PreparedStatementConfig(
    val sql: String,
    val hasListParams: Boolean = false,
    val resultSetType: Int = 0,
    val resultSetConcurrency: Int = 0,
    val postgreSql: String? = null,
    val readOnly: Boolean = false,
    val timeoutSeconds: Int = 30,
    val generatedKeys: Int? = null,
) {
    fun sqlFor(dbType: Int): String = if(dbType == DoorDbType.POSTGRES) postgreSql ?: sql else sql
}

/**
 * A raw query handed in by the caller: its SQL, and how to bind its values.
 */
interface DoorQuery {
    val sql: String
    fun bindToPreparedStmt(stmt: PreparedStatement, db: RoomDatabase)
}

class SimpleDoorQuery(override val sql: String, val values: Array<out Any?>? = null) : DoorQuery {
    override fun bindToPreparedStmt(stmt: PreparedStatement, db: RoomDatabase) {
        values?.forEachIndexed { index, value ->
            if(value is Array<*>) {
                val type = when(value.firstOrNull()) {
                    is Int, is Long -> "BIGINT"
                    else -> "TEXT"
                }
                stmt.setArray(index + 1, com.ustadmobile.door.ext.ProxyArray(type, value))
            }else {
                stmt.setObject(index + 1, value)
            }
        }
    }
}

interface DoorDatabaseJdbc {
    val dataSource: DataSource
    val jdbcQueryTimeout: Int
    val doorJdbcSourceDatabase: RoomDatabase?
    val realNodeIdAuthCache: NodeIdAuthCache
    val realPrimaryKeyManager: DoorPrimaryKeyManager
}

interface DoorDatabaseWrapper<T : RoomDatabase> {
    val nodeId: Long
    val nodeEventManager: NodeEventManagerCommon<T>
    val realDatabase: RoomDatabase
    fun <T : Any> getDaoByClass(daoClass: KClass<T>): T
}

interface DoorDatabaseRepository {
    val db: RoomDatabase
    val config: RepositoryConfig
    var connectivityStatus: Int
    val clientState: Flow<DoorRepositoryReplicationClient.ClientState>
    fun remoteNodeIdOrNull(): Long?
    fun remoteNodeIdOrFake(): Long
}

/**
 * Gives new primary keys, unique for each table, for the known table ids only.
 */
class DoorPrimaryKeyManager(tableIds: Collection<Int>) {

    private val counters = ConcurrentHashMap<Int, AtomicLong>().also { map ->
        tableIds.forEach { map[it] = AtomicLong(System.currentTimeMillis() shl 10) }
    }

    fun nextId(tableId: Int): Long = (counters[tableId]
        ?: throw IllegalArgumentException("No primary key manager for table $tableId")).incrementAndGet()

    suspend fun nextIdAsync(tableId: Int): Long = nextId(tableId)
}

class SyncNode(var nodeClientId: Long = 0L)

/**
 * Inserts entities with the SQL that makeSql gives and the binding of bindPreparedStmtToEntity. The id
 * returned is the row's key: from RETURNING on PostgreSQL, from the last inserted row id on SQLite.
 */
abstract class EntityInsertionAdapter<T>(val db: RoomDatabase) {

    val dbType: Int
        get() = db.rootJdbcHelper.dbType

    abstract fun makeSql(returnsId: Boolean): String

    abstract fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: T)

    private fun config(returnsId: Boolean) = PreparedStatementConfig(makeSql(returnsId))

    private fun insertWithId(stmt: PreparedStatement, entity: T): Long {
        bindPreparedStmtToEntity(stmt, entity)
        return if(dbType == DoorDbType.POSTGRES) {
            val results = stmt.executeQuery()
            results.use { if(it.next()) it.getLong(1) else -1L }
        }else {
            if(stmt.executeUpdate() == 0) return -1L
            stmt.connection.createStatement().use { idStmt ->
                idStmt.executeQuery("SELECT last_insert_rowid()").use { it.next(); it.getLong(1) }
            }
        }
    }

    fun insert(entity: T) {
        db.prepareAndUseStatement(config(false)) { stmt ->
            bindPreparedStmtToEntity(stmt, entity)
            stmt.executeUpdate()
        }
    }

    suspend fun insertAsync(entity: T) {
        db.prepareAndUseStatementAsync(config(false)) { stmt ->
            bindPreparedStmtToEntity(stmt, entity)
            stmt.executeUpdate()
        }
    }

    fun insertList(entities: List<T>) {
        db.prepareAndUseStatement(config(false)) { stmt ->
            entities.forEach {
                bindPreparedStmtToEntity(stmt, it)
                stmt.executeUpdate()
            }
        }
    }

    fun insertAndReturnId(entity: T): Long {
        return db.prepareAndUseStatement(config(true)) { stmt -> insertWithId(stmt, entity) }
    }

    suspend fun insertAndReturnIdAsync(entity: T): Long {
        return db.prepareAndUseStatementAsync(config(true)) { stmt -> insertWithId(stmt, entity) }
    }

    suspend fun insertListAndReturnIdsAsync(entities: List<T>): List<Long> {
        return db.prepareAndUseStatementAsync(config(true)) { stmt ->
            entities.map { insertWithId(stmt, it) }
        }
    }
}

data class RepositoryConfig(
    val context: Any,
    val endpoint: String,
    val nodeId: Long,
    val auth: String,
    val httpClient: HttpClient,
    val json: Json,
)

/**
 * Holds the repository's state. No background replication client runs (a plain stand-in), so the
 * client state stays as it was created.
 */
class RepositoryHelper(val db: RoomDatabase, val config: RepositoryConfig) {

    @Volatile
    var connectivityStatus: Int = CONNECTIVITY_STATUS_CONNECTED

    val clientState: Flow<DoorRepositoryReplicationClient.ClientState> =
        MutableStateFlow(DoorRepositoryReplicationClient.ClientState())

    @Volatile
    var remoteNodeId: Long? = null

    @Volatile
    var isClosed: Boolean = false
        private set

    fun remoteNodeIdOrNull(): Long? = remoteNodeId

    fun remoteNodeIdOrFake(): Long = remoteNodeId ?: FAKE_NODE_ID

    /**
     * The HTTP client belongs to the caller that made the config, so it stays open.
     */
    fun close() {
        isClosed = true
    }

    companion object {
        const val CONNECTIVITY_STATUS_CONNECTED = 1
        const val FAKE_NODE_ID = -1L
    }
}
