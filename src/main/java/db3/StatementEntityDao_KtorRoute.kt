/*
 * Registers a Ktor GET handler at findByUidAsync that gets a DAO and database for the call, passes
 * the request to the DAO's HTTP-side method, and replies with the result as Door JSON.
 */
package db3

import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.ktor.KtorCallDaoAdapter
import com.ustadmobile.door.ktor.respondDoorJson
import com.ustadmobile.door.ktor.toDoorRequest
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.StatementEntityDao_KtorRoute(
    serverConfig: DoorHttpServerConfig,
    daoCallAdapter: KtorCallDaoAdapter<StatementEntityDao>
) {

    get("findByUidAsync") {
        // The DAO and database come from this call, and the same database builds the Door request
        // below.
        val daoAndDb = daoCallAdapter.invoke(call)
        val _result = daoAndDb.dao.findByUidAsync_DoorHttp(
        serverConfig = serverConfig,
        request = call.toDoorRequest(daoAndDb.db))
        call.respondDoorJson(_result)
    }
}
