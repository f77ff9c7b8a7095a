/*
 * Serves getFirstNameByMemberId over HTTP by decoding the memberUid query parameter as JSON,
 * running the DAO query, and answering with the result and the node id of the database the request
 * carries.
 */
package db3

import com.ustadmobile.door.ext.getDoorWrapperNodeId
import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.http.DoorJsonRequest
import com.ustadmobile.door.http.DoorJsonResponse
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

suspend fun MemberDao.getFirstNameByMemberId_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val json = serverConfig.json
    // A missing memberUid parameter falls back to 0, while text that does not decode as a JSON
    // long makes decodeFromString throw.
    val _memberUid: Long = request.queryParam("memberUid")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
    val _result: String? = this.getFirstNameByMemberId(_memberUid)
    val _doorNodeId = request.db.getDoorWrapperNodeId()
    // The body is the name as a JSON string, or the text null when there is none.
    return DoorJsonResponse(
        body = json.encodeToString(String.serializer().nullable, _result),
        headers = listOf("door-node-id" to _doorNodeId.toString()))
}
