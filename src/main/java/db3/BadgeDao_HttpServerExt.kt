/*
 * Serves BadgeDao.findBadgeByUid over HTTP. It reads the uid from the query string and runs the
 * lookup on this DAO. It answers with a DoorMessage that carries any found badge as a replicated
 * entity, along with the database's node id.
 */
package db3

import com.ustadmobile.door.ext.getDoorWrapperNodeId
import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.http.DoorJsonRequest
import com.ustadmobile.door.http.DoorJsonResponse
import com.ustadmobile.door.message.DoorMessage
import com.ustadmobile.door.replication.DoorReplicationEntity
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

suspend fun BadgeDao.findBadgeByUid_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val json = serverConfig.json
    // The uid arrives JSON-encoded, as BadgeDao_Repo sends it (42 as "42"); a missing parameter
    // becomes 0.
    val _uid: Long = request.queryParam("uid")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
    // A null result leaves the entity list below empty, so the message still goes out but carries
    // no badge.
    val _result: BadgeWithTotal? = this.findBadgeByUid(_uid)
    // The badge is sent as a replicated Badge (table id 1702); total is not a Badge column.
    val _entitiesSent = listOf(_result).filterNotNull().map {
        DoorReplicationEntity(1702, 0L,
            json.encodeToJsonElement(Badge.serializer(), it).jsonObject)
    }
    // The wrapped database's node id goes both into the message and into the door-node-id header.
    val _doorNodeId = request.db.getDoorWrapperNodeId()
    return DoorJsonResponse(
        body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
            request.requireNodeId(), _entitiesSent)),
        headers = listOf("door-node-id" to _doorNodeId.toString()))
}
