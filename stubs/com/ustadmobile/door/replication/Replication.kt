// Stand-in for the database runtime this project imports (not served by any registry here): the
// replication metadata, replicated entities, and applying received entities to a database by the
// receive-view trigger of each entity's metadata.
package com.ustadmobile.door.replication

import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.PreparedStatementConfig
import com.ustadmobile.door.annotation.ReplicateEntity
import com.ustadmobile.door.annotation.Trigger
import com.ustadmobile.door.ext.doorDatabaseMetadata
import com.ustadmobile.door.ext.prepareAndUseStatementAsync
import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.mapRows
import com.ustadmobile.door.jdbc.ext.useResults
import com.ustadmobile.door.message.DoorMessage
import com.ustadmobile.door.room.RoomDatabase
import com.ustadmobile.door.room.rootJdbcHelper
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

class ReplicationFieldMetaData(
    val fieldName: String,
    val fieldSqlType: Int,
    val isEntityId: Boolean,
)

class ReplicationEntityMetaData(
    val entityId: Int,
    val tableName: String,
    val receiveViewName: String,
    val pkFields: List<String>,
    val versionColName: String,
    val fields: List<ReplicationFieldMetaData>,
    val sourcesLimit: Int,
    val remoteInsertStrategy: ReplicateEntity.RemoteInsertStrategy,
    val triggers: List<Trigger>,
)

@Serializable
data class DoorReplicationEntity(
    val tableId: Int,
    val lastChangedTime: Long,
    val entityJsonObj: JsonObject,
)

/**
 * The replication client's state type. No background replication client runs here (a plain
 * stand-in), so the state only holds the time it was made.
 */
class DoorRepositoryReplicationClient {
    class ClientState(val createdTime: Long = System.currentTimeMillis())
}

private val NEW_COLUMN = Regex("\\bNEW\\.(\\w+)")
private val PSQL_BLOCK = Regex("/\\*psql(.*?)\\*/", RegexOption.DOT_MATCHES_ALL)

// A statement's PostgreSQL form: the text of its "/*psql ...*/" blocks uncommented, REPLACE INTO as INSERT INTO.
private fun String.toPostgresForm() = replace(PSQL_BLOCK, "$1").replace("REPLACE INTO", "INSERT INTO")

private fun PreparedStatement.bindJsonValue(index: Int, value: JsonPrimitive?, sqlType: Int?) {
    if(value == null || value is JsonNull) {
        setNull(index, sqlType ?: Types.VARCHAR)
        return
    }
    when(sqlType) {
        Types.BIGINT -> setLong(index, value.content.toLong())
        Types.INTEGER, Types.SMALLINT, Types.TINYINT -> setInt(index, value.content.toInt())
        Types.BOOLEAN, Types.BIT -> setBoolean(index, value.booleanOrNull ?: (value.content != "0"))
        Types.FLOAT, Types.REAL, Types.DOUBLE -> setDouble(index, value.content.toDouble())
        else -> if(value.isString) setString(index, value.content) else setObject(index, value.content)
    }
}

/**
 * Runs one statement of a receive-view trigger with each NEW.column bound from the entity's JSON.
 */
private suspend fun <R> RoomDatabase.runWithNewValues(
    sql: String,
    metaData: ReplicationEntityMetaData,
    entity: JsonObject,
    readOnly: Boolean,
    block: suspend (PreparedStatement) -> R
): R {
    val columns = NEW_COLUMN.findAll(sql).map { it.groupValues[1] }.toList()
    val fieldTypes = metaData.fields.associate { it.fieldName to it.fieldSqlType }
    return prepareAndUseStatementAsync(PreparedStatementConfig(NEW_COLUMN.replace(sql, "?"), readOnly = readOnly)) { stmt ->
        columns.forEachIndexed { i, column ->
            stmt.bindJsonValue(i + 1, entity[column]?.jsonPrimitive, fieldTypes[column])
        }
        block(stmt)
    }
}

/**
 * Applies each entity to this database by its replicate entity's metadata: the receive-view insert
 * trigger's condition, then its statements (sqlStatements on SQLite, postgreSqlStatements in their
 * PostgreSQL form on PostgreSQL). Writes tell the tracker which tables changed.
 */
suspend fun RoomDatabase.applyReplicationEntities(entities: List<DoorReplicationEntity>) {
    val metadata = this::class.doorDatabaseMetadata()
    val isPostgres = rootJdbcHelper.dbType == DoorDbType.POSTGRES
    entities.forEach { entity ->
        val entityMetaData = metadata.replicateEntities[entity.tableId]
            ?: throw IllegalArgumentException("No replicate entity with table id ${entity.tableId}")
        entityMetaData.triggers.filter {
            it.on == Trigger.On.RECEIVEVIEW && Trigger.Event.INSERT in it.events
        }.forEach { trigger ->
            val condition = if(isPostgres) trigger.conditionSqlPostgres else trigger.conditionSql
            val conditionMet = condition.isBlank() || runWithNewValues(condition, entityMetaData,
                entity.entityJsonObj, readOnly = true) { stmt ->
                stmt.executeQueryAsyncKmp().useResults { it.mapNextRow(false) { row -> row.getBoolean(1) } }
            }
            if(conditionMet) {
                (if(isPostgres) trigger.postgreSqlStatements.map { it.toPostgresForm() } else trigger.sqlStatements.toList()).forEach { sql ->
                    runWithNewValues(sql, entityMetaData, entity.entityJsonObj, readOnly = false) { it.executeUpdate() }
                }
            }
        }
    }
}

/**
 * Reads the DoorMessage that the server answered and applies its entities to this database.
 */
suspend fun RoomDatabase.onClientRepoDoorMessageHttpResponse(httpResponse: HttpResponse, json: Json) {
    check(httpResponse.status.isSuccess()) { "HTTP status ${httpResponse.status}" }
    val message = json.decodeFromString(DoorMessage.serializer(), httpResponse.bodyAsText())
    applyReplicationEntities(message.entities)
}

private fun ResultSet.toJsonObject(metaData: ReplicationEntityMetaData): JsonObject = buildJsonObject {
    metaData.fields.forEach { field ->
        val value = getObject(field.fieldName)
        put(field.fieldName, when {
            value == null -> JsonNull
            field.fieldSqlType == Types.BOOLEAN || field.fieldSqlType == Types.BIT -> JsonPrimitive(getBoolean(field.fieldName))
            field.fieldSqlType == Types.BIGINT -> JsonPrimitive(getLong(field.fieldName))
            field.fieldSqlType == Types.INTEGER -> JsonPrimitive(getInt(field.fieldName))
            value is Number -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        })
    }
}

/**
 * The rows that OutgoingReplication queues for the given node, as replication entities; the queue
 * rows are removed once read. A database without that table has nothing pending.
 */
suspend fun RoomDatabase.takePendingReplications(nodeId: Long): List<DoorReplicationEntity> {
    val metadata = this::class.doorDatabaseMetadata()
    if("OutgoingReplication" !in metadata.allTables)
        return emptyList()
    val queued = prepareAndUseStatementAsync(PreparedStatementConfig(
        "SELECT orUid, orTableId, orPk1, orPk2 FROM OutgoingReplication WHERE destNodeId = ?", readOnly = true)) { stmt ->
        stmt.setLong(1, nodeId)
        stmt.executeQueryAsyncKmp().useResults { result ->
            result.mapRows { listOf(it.getLong(1), it.getLong(2), it.getLong(3), it.getLong(4)) }
        }
    }
    val entities = queued.mapNotNull { (_, tableId, pk1, pk2) ->
        val entityMetaData = metadata.replicateEntities[tableId.toInt()] ?: return@mapNotNull null
        val where = entityMetaData.pkFields.joinToString(" AND ") { "$it = ?" }
        prepareAndUseStatementAsync(PreparedStatementConfig(
            "SELECT * FROM ${entityMetaData.tableName} WHERE $where", readOnly = true)) { stmt ->
            listOf(pk1, pk2).take(entityMetaData.pkFields.size).forEachIndexed { i, pk -> stmt.setLong(i + 1, pk) }
            stmt.executeQueryAsyncKmp().useResults { result ->
                result.mapNextRow(null) {
                    DoorReplicationEntity(entityMetaData.entityId, it.getLong(entityMetaData.versionColName),
                        it.toJsonObject(entityMetaData))
                }
            }
        }
    }
    queued.forEach { (orUid) ->
        prepareAndUseStatementAsync("DELETE FROM OutgoingReplication WHERE orUid = ?") { stmt ->
            stmt.setLong(1, orUid)
            stmt.executeUpdate()
        }
    }
    return entities
}

@Suppress("UnusedReceiverParameter")
fun <R> DoorDatabaseRepository.withRepoChangeMonitor(tableName: String, block: () -> R): R = block()

@Suppress("UnusedReceiverParameter")
suspend fun <R> DoorDatabaseRepository.withRepoChangeMonitorAsync(tableName: String, block: suspend () -> R): R = block()
