// Stand-in for the database runtime this project imports (not served by any registry here): statement
// use on a database's connection, list parameters, batches, metadata lookup, and the root, wrapper,
// key manager and node id cache of a database.
package com.ustadmobile.door.ext

import com.ustadmobile.door.DoorDatabaseJdbc
import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.DoorDatabaseWrapper
import com.ustadmobile.door.DoorPrimaryKeyManager
import com.ustadmobile.door.PreparedStatementConfig
import com.ustadmobile.door.replication.ReplicationEntityMetaData
import com.ustadmobile.door.room.RoomDatabase
import com.ustadmobile.door.room.RoomDatabaseJdbcImplHelper
import com.ustadmobile.door.room.rootJdbcHelper
import com.ustadmobile.door.util.NodeIdAuthCache
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.util.LinkedList
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

private val WRITE_SQL = Regex("^\\s*(INSERT|UPDATE|DELETE|REPLACE|UPSERT)\\b", RegexOption.IGNORE_CASE)

/**
 * After a statement that writes, observers of the tables it names are told they changed.
 */
internal fun RoomDatabaseJdbcImplHelper.invalidateAfterWrite(sql: String) {
    if(WRITE_SQL.containsMatchIn(sql))
        invalidationTracker.onTablesInvalidated(invalidationTracker.tablesNamedIn(sql))
}

private fun Connection.prepare(config: PreparedStatementConfig, sql: String): PreparedStatement {
    return if(config.hasListParams) ListParamStatement(this, sql).proxy else prepareStatement(sql)
}

fun <R> RoomDatabase.prepareAndUseStatement(
    config: PreparedStatementConfig,
    block: (PreparedStatement) -> R
): R {
    val helper = rootJdbcHelper
    val sql = config.sqlFor(helper.dbType)
    return helper.useConnection { connection ->
        connection.prepare(config, sql).use { block(it) }
    }.also {
        if(!config.readOnly) helper.invalidateAfterWrite(sql)
    }
}

fun <R> RoomDatabase.prepareAndUseStatement(
    sql: String,
    readOnly: Boolean = false,
    block: (PreparedStatement) -> R
): R = prepareAndUseStatement(PreparedStatementConfig(sql, readOnly = readOnly), block)

suspend fun <R> RoomDatabase.prepareAndUseStatementAsync(
    config: PreparedStatementConfig,
    block: suspend (PreparedStatement) -> R
): R {
    val helper = rootJdbcHelper
    val sql = config.sqlFor(helper.dbType)
    return helper.useConnectionAsync { connection ->
        connection.prepare(config, sql).use { block(it) }
    }.also {
        if(!config.readOnly) helper.invalidateAfterWrite(sql)
    }
}

suspend fun <R> RoomDatabase.prepareAndUseStatementAsync(
    sql: String,
    readOnly: Boolean = false,
    block: suspend (PreparedStatement) -> R
): R = prepareAndUseStatementAsync(PreparedStatementConfig(sql, readOnly = readOnly), block)

/**
 * Runs the statements in one transaction, then tells observers of the tables they wrote.
 */
fun RoomDatabase.execSqlBatch(vararg sqlStatements: String) {
    val helper = rootJdbcHelper
    helper.useTransaction {
        helper.useConnection { connection ->
            connection.createStatement().use { stmt ->
                sqlStatements.forEach { stmt.execute(it) }
            }
        }
    }
    sqlStatements.forEach { helper.invalidateAfterWrite(it) }
}

fun <T> mutableLinkedListOf(vararg elements: T): MutableList<T> = LinkedList(elements.toList())

/**
 * An array of values for a list parameter. Statements prepared with hasListParams expand it into one
 * placeholder per element, so both SQLite and PostgreSQL take it in `IN (?)`.
 */
class ProxyArray(private val typeName: String, private val elements: Array<*>) : java.sql.Array {
    override fun getBaseTypeName(): String = typeName
    // This always reports Types.OTHER, whatever type name was given, whereas the JDBC contract for
    // java.sql.Array has getBaseType report the JDBC type code of the elements.
    override fun getBaseType(): Int = java.sql.Types.OTHER
    override fun getArray(): Any = elements
    override fun getArray(map: MutableMap<String, Class<*>>?): Any = elements
    override fun getArray(index: Long, count: Int): Any = elements.copyOfRange(index.toInt() - 1, index.toInt() - 1 + count)
    override fun getArray(index: Long, count: Int, map: MutableMap<String, Class<*>>?): Any = getArray(index, count)
    // This throws UnsupportedOperationException, and every overload below calls it. JDBC's Array
    // instead returns the elements as rows, or throws SQLFeatureNotSupportedException where a
    // driver lacks the feature.
    override fun getResultSet(): ResultSet = throw UnsupportedOperationException("ProxyArray has no result set")
    override fun getResultSet(map: MutableMap<String, Class<*>>?): ResultSet = getResultSet()
    override fun getResultSet(index: Long, count: Int): ResultSet = getResultSet()
    override fun getResultSet(index: Long, count: Int, map: MutableMap<String, Class<*>>?): ResultSet = getResultSet()
    override fun free() = Unit
}

@Suppress("UnusedReceiverParameter")
fun Connection.createArrayOrProxyArrayOf(arrayType: String, objects: Array<out Any?>): java.sql.Array =
    ProxyArray(arrayType, objects)

/**
 * A PreparedStatement that records its parameters and, when run, prepares the real statement with
 * each array parameter's placeholder expanded to one placeholder per element.
 */
private class ListParamStatement(val connection: Connection, val sql: String) : InvocationHandler {

    private val params = TreeMap<Int, Pair<Method, Array<Any?>>>()

    private var real: PreparedStatement? = null

    val proxy: PreparedStatement = Proxy.newProxyInstance(PreparedStatement::class.java.classLoader,
        arrayOf(PreparedStatement::class.java), this) as PreparedStatement

    private fun prepareReal(): PreparedStatement {
        real?.close()
        val expanded = StringBuilder()
        var paramIndex = 0
        var inQuote = false
        val newIndexes = mutableMapOf<Int, Int>()
        var nextNewIndex = 1
        sql.forEach { c ->
            if(c == '\'') inQuote = !inQuote
            if(c == '?' && !inQuote) {
                paramIndex++
                newIndexes[paramIndex] = nextNewIndex
                val array = (params[paramIndex]?.second?.get(1) as? java.sql.Array)?.array as? Array<*>
                if(array != null) {
                    expanded.append(if(array.isEmpty()) "NULL" else array.joinToString(", ") { "?" })
                    nextNewIndex += array.size
                }else {
                    expanded.append('?')
                    nextNewIndex++
                }
            }else {
                expanded.append(c)
            }
        }
        val stmt = connection.prepareStatement(expanded.toString())
        params.forEach { (index, call) ->
            val newIndex = newIndexes[index] ?: index
            val array = (call.second.getOrNull(1) as? java.sql.Array)?.array as? Array<*>
            if(array != null) {
                array.forEachIndexed { i, value -> stmt.setObject(newIndex + i, value) }
            }else {
                val args = call.second.copyOf()
                args[0] = newIndex
                call.first.invoke(stmt, *args)
            }
        }
        real = stmt
        return stmt
    }

    override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? {
        val callArgs = args ?: emptyArray()
        try {
            return when {
                method.declaringClass == PreparedStatement::class.java && method.name.startsWith("set") &&
                    callArgs.isNotEmpty() && callArgs[0] is Int -> {
                    // Set calls are only recorded here, so an index with no matching placeholder
                    // fails only when the statement runs. A JDBC PreparedStatement throws
                    // SQLException from the set call itself.
                    params[callArgs[0] as Int] = method to callArgs
                    null
                }
                method.name == "clearParameters" -> params.clear()
                method.name == "getConnection" -> connection
                // This only closes the current real statement. The proxy stays usable: a later
                // execute prepares a new statement, and isClosed stays false if close came before
                // any run. A closed JDBC PreparedStatement throws SQLException on further calls.
                method.name == "close" -> real?.close()
                method.name == "isClosed" -> real?.isClosed ?: false
                method.name in setOf("executeQuery", "executeUpdate", "execute", "executeLargeUpdate") && callArgs.isEmpty() ->
                    method.invoke(prepareReal())
                else -> method.invoke(real ?: prepareReal(), *callArgs)
            }
        }catch(e: InvocationTargetException) {
            throw e.targetException
        }
    }
}

abstract class DoorDatabaseMetadata<T : Any> {
    abstract val dbClass: KClass<T>
    abstract val hasReadOnlyWrapper: Boolean
    abstract val version: Int
    abstract val allTables: List<String>
    abstract val replicateEntities: Map<Int, ReplicationEntityMetaData>
}

private val metadataCache = ConcurrentHashMap<Class<*>, DoorDatabaseMetadata<*>>()

/**
 * Finds the <DatabaseClass>_DoorMetadata beside this database class or one of its superclasses.
 */
fun KClass<*>.doorDatabaseMetadata(): DoorDatabaseMetadata<*> = metadataCache.getOrPut(java) {
    generateSequence<Class<*>>(java) { it.superclass }.firstNotNullOfOrNull { dbClass ->
        runCatching { Class.forName(dbClass.name + "_DoorMetadata") }.getOrNull()
    }?.getDeclaredConstructor()?.newInstance() as? DoorDatabaseMetadata<*>
        ?: throw IllegalArgumentException("No metadata for $this")
}

/**
 * The database that has no source database: wrappers and repositories hand on to the database they
 * hold.
 */
fun RoomDatabase.getRootDatabase(): RoomDatabase = when(this) {
    is DoorDatabaseWrapper<*> -> realDatabase.getRootDatabase()
    is DoorDatabaseRepository -> db.getRootDatabase()
    is DoorDatabaseJdbc -> doorJdbcSourceDatabase?.getRootDatabase() ?: this
    else -> this
}

fun RoomDatabase.getNodeIdAuthCache(): NodeIdAuthCache =
    (getRootDatabase() as DoorDatabaseJdbc).realNodeIdAuthCache

fun RoomDatabase.getDoorPrimaryKeyManager(): DoorPrimaryKeyManager =
    (getRootDatabase() as DoorDatabaseJdbc).realPrimaryKeyManager

fun RoomDatabase.getDoorWrapper(): DoorDatabaseWrapper<*> = when(this) {
    is DoorDatabaseWrapper<*> -> this
    is DoorDatabaseRepository -> db.getDoorWrapper()
    else -> throw IllegalStateException("$this is not a DoorWrapper")
}

fun RoomDatabase.getDoorWrapperNodeId(): Long = getDoorWrapper().nodeId
