// Stand-in for the database runtime this project imports (not served by any registry here): Ktor
// call adapters, requests and JSON answers, and the node id/auth and database version checks.
package com.ustadmobile.door.ktor

import com.ustadmobile.door.ext.getNodeIdAuthCache
import com.ustadmobile.door.http.DbAndDao
import com.ustadmobile.door.http.DoorJsonRequest
import com.ustadmobile.door.http.DoorJsonResponse
import com.ustadmobile.door.http.HEADER_DB_VERSION
import com.ustadmobile.door.http.HEADER_NODE_AUTH
import com.ustadmobile.door.http.HEADER_NODE_ID
import com.ustadmobile.door.room.RoomDatabase
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.util.AttributeKey

typealias KtorCallDbAdapter<T> = (ApplicationCall) -> T

typealias KtorCallDaoAdapter<T> = (ApplicationCall) -> DbAndDao<T>

/**
 * The database a call is for, put on the call by the server's setup so that the node id and auth check
 * can find its DoorNode table.
 */
val DoorDatabaseCallKey = AttributeKey<RoomDatabase>("DoorDatabase")

private class KtorDoorJsonRequest(val call: ApplicationCall, override val db: RoomDatabase) : DoorJsonRequest {
    override fun queryParam(paramName: String): String? = call.request.queryParameters[paramName]

    override fun headerValue(name: String): String? = call.request.header(name)

    override suspend fun bodyAsStringOrNull(): String? = call.receiveText().ifEmpty { null }

    override fun requireNodeId(): Long = try {
        super.requireNodeId()
    }catch(e: IllegalArgumentException) {
        throw BadRequestException(e.message ?: "No node id", e)
    }
}

fun ApplicationCall.toDoorRequest(db: RoomDatabase): DoorJsonRequest = KtorDoorJsonRequest(this, db)

suspend fun ApplicationCall.respondDoorJson(doorResponse: DoorJsonResponse) {
    doorResponse.headers.forEach { (name, value) -> response.header(name, value) }
    respondText(doorResponse.body, ContentType.parse(doorResponse.contentType),
        HttpStatusCode.fromValue(doorResponse.status))
}

/**
 * Refuses (401) a request without a node id and auth, or whose node id and auth don't match what the
 * database's NodeIdAuthCache holds, before its route runs.
 */
fun Route.addNodeIdAndAuthCheckInterceptor() {
    intercept(ApplicationCallPipeline.Plugins) {
        val nodeId = call.request.header(HEADER_NODE_ID)?.toLongOrNull()
        val auth = call.request.header(HEADER_NODE_AUTH)
        val db = call.attributes.getOrNull(DoorDatabaseCallKey)
        if(nodeId == null || auth == null || db == null || !db.getNodeIdAuthCache().verify(nodeId, auth)) {
            call.respondText("Node id and auth not accepted", status = HttpStatusCode.Unauthorized)
            finish()
        }
    }
}

/**
 * Refuses (400) a request whose database version header is missing or below the given version.
 */
fun Route.addDbVersionCheckIntercept(minVersion: Int) {
    intercept(ApplicationCallPipeline.Plugins) {
        val version = call.request.header(HEADER_DB_VERSION)?.toIntOrNull()
        if(version == null || version < minVersion) {
            call.respondText("Database version $version is below $minVersion", status = HttpStatusCode.BadRequest)
            finish()
        }
    }
}
