/*
 * Answers an HTTP request for findByUidAsync: the two uid halves come from query parameters, the
 * lookup runs on the receiving dao, and any match is serialized into a DoorMessage sent from this
 * node to the requesting node, with this node's id echoed in a response header.
 */
package db3

import com.ustadmobile.door.ext.getDoorWrapperNodeId
import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.http.DoorJsonRequest
import com.ustadmobile.door.http.DoorJsonResponse
import com.ustadmobile.door.message.DoorMessage
import com.ustadmobile.door.replication.DoorReplicationEntity

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

@Suppress("UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName")
suspend fun StatementEntityDao.findByUidAsync_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    // A missing parameter falls back to 0; a present value must decode as a JSON long or
    // decodeFromString throws.
    val _arg_uidHi = request.queryParam("uidHi")?.let{ serverConfig.json.decodeFromString(serializer<Long>(), it) } ?: 0
    val _arg_uidLo = request.queryParam("uidLo")?.let{ serverConfig.json.decodeFromString(serializer<Long>(), it) } ?: 0
    val _result = findByUidAsync(_arg_uidHi, _arg_uidLo)
    val replicationEntities: List<DoorReplicationEntity> = buildList {
        // No match gives an empty entity list, not an error response.
        if(_result != null) {
            add(DoorReplicationEntity(12121, 0, serverConfig.json.encodeToJsonElement(StatementEntity.serializer(), _result).jsonObject))
        }
    }
    val _thisNodeId = request.db.getDoorWrapperNodeId()
    val respHeaders = listOf("door-node-id" to _thisNodeId.toString())
    return DoorJsonResponse(
        body = serverConfig.json.encodeToString(
            DoorMessage.serializer(),
            DoorMessage(what=2, fromNode = _thisNodeId, toNode = request.requireNodeId(),
                entities = replicationEntities)),
        headers = respHeaders
    )
}
