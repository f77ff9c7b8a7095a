/*
 * Serves the findAllWithCardNumAbove query over HTTP. It reads minCardNum from the request, runs
 * the DAO query and wraps each row as a replication entity. It returns them in a JSON DoorMessage
 * from this database's node id to the caller's node id, and puts this node id in a door-node-id
 * header.
 */
package db3

import com.ustadmobile.door.ext.getDoorWrapperNodeId
import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.http.DoorJsonRequest
import com.ustadmobile.door.http.DoorJsonResponse
import com.ustadmobile.door.message.DoorMessage
import com.ustadmobile.door.replication.DoorReplicationEntity
import kotlin.Pair
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

suspend fun ExampleEntity3Dao.findAllWithCardNumAbove_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    // A missing minCardNum falls back to 0, while a value that does not decode as an Int makes
    // decodeFromString throw.
    val minCardNum = request.queryParam("minCardNum")?.let { serverConfig.json.decodeFromString(Int.serializer(), it) } ?: 0
    val _result = findAllWithCardNumAbove(
        minCardNum = minCardNum
    )
    // Every row gets the same fixed table id and a lastChangedTime of 0.
    val repEntities = _result.map {
        DoorReplicationEntity(
            tableId = 542,
            lastChangedTime = 0L,
            entityJsonObj = serverConfig.json.encodeToJsonElement(ExampleEntity3.serializer(), it).jsonObject
        )
    }
    val thisNodeId = request.db.getDoorWrapperNodeId()
    return DoorJsonResponse(
        body = serverConfig.json.encodeToString(
            DoorMessage.serializer(),
            DoorMessage(
                what = 2,
                fromNode = thisNodeId,
                toNode = request.requireNodeId(),
                entities = repEntities
            )
        ),
        headers = listOf(Pair("door-node-id", thisNodeId.toString())))
}
