// Stand-in for the database runtime this project imports (not served by any registry here): the
// replication endpoints: POST message applies pushed entities, GET pending hands a node its queue.
package com.ustadmobile.door.ktor.routes

import com.ustadmobile.door.ext.getDoorWrapperNodeId
import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.http.DoorJsonResponse
import com.ustadmobile.door.http.HEADER_NODE_ID
import com.ustadmobile.door.ktor.KtorCallDbAdapter
import com.ustadmobile.door.ktor.respondDoorJson
import com.ustadmobile.door.ktor.toDoorRequest
import com.ustadmobile.door.message.DoorMessage
import com.ustadmobile.door.replication.applyReplicationEntities
import com.ustadmobile.door.replication.takePendingReplications
import com.ustadmobile.door.room.RoomDatabase
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

const val WHAT_REPLICATION = 2

fun <T : RoomDatabase> Route.ReplicationRoute(
    serverConfig: DoorHttpServerConfig,
    dbCallAdapter: KtorCallDbAdapter<T>,
) {
    post("message") {
        val db = dbCallAdapter(call)
        val message = serverConfig.json.decodeFromString(DoorMessage.serializer(), call.receiveText())
        db.applyReplicationEntities(message.entities)
        call.respond(HttpStatusCode.NoContent)
    }

    get("pending") {
        val db = dbCallAdapter(call)
        val nodeId = call.toDoorRequest(db).requireNodeId()
        val thisNodeId = db.getDoorWrapperNodeId()
        val message = DoorMessage(WHAT_REPLICATION, thisNodeId, nodeId, db.takePendingReplications(nodeId))
        call.respondDoorJson(DoorJsonResponse(
            body = serverConfig.json.encodeToString(DoorMessage.serializer(), message),
            headers = listOf(HEADER_NODE_ID to thisNodeId.toString())))
    }
}
