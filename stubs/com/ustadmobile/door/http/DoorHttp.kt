// Stand-in for the database runtime this project imports (not served by any registry here): the
// server's settings, requests and JSON responses, and the repository flow helper.
package com.ustadmobile.door.http

import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.log.DoorLogger
import com.ustadmobile.door.room.RoomDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.Json

const val HEADER_NODE_ID = "door-node-id"
const val HEADER_NODE_AUTH = "door-auth"
const val HEADER_DB_VERSION = "door-dbversion"

class DoorHttpServerConfig(
    val json: Json,
    val logger: DoorLogger,
)

class DbAndDao<T>(val db: RoomDatabase, val dao: T)

/**
 * An HTTP request as the server calls see it: the database it is for, its query parameters, its body
 * and the calling node's id.
 */
interface DoorJsonRequest {
    val db: RoomDatabase
    fun queryParam(paramName: String): String?
    fun headerValue(name: String): String?
    suspend fun bodyAsStringOrNull(): String?

    /**
     * The calling node's id from the door-node-id header; a request without one is a client error.
     */
    fun requireNodeId(): Long = headerValue(HEADER_NODE_ID)?.toLongOrNull()
        ?: throw IllegalArgumentException("Request has no valid $HEADER_NODE_ID header")
}

class DoorJsonResponse(
    val body: String,
    val headers: List<Pair<String, String>> = emptyList(),
    val status: Int = 200,
    val contentType: String = "application/json",
) {
    companion object {
        fun newErrorResponse(status: Int, message: String = ""): DoorJsonResponse =
            DoorJsonResponse(body = message, status = status, contentType = "text/plain")
    }
}

/**
 * Gives a repository flow: the local flow, with the pull run when it is collected.
 */
class RepoDaoFlowHelper(val repo: DoorDatabaseRepository) {
    fun <T> asRepoFlow(localFlow: Flow<T>, pull: suspend () -> Unit): Flow<T> = localFlow.onStart { pull() }
}

interface RepositoryDaoWithFlowHelper {
    val repoDaoFlowHelper: RepoDaoFlowHelper
}
