/*
 * Registers a GET route that gets a DAO and database for each incoming call, runs the DAO's HTTP
 * handler for getFirstNameByMemberId and responds with its result as Door JSON.
 */
package db3

import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.ktor.KtorCallDaoAdapter
import com.ustadmobile.door.ktor.respondDoorJson
import com.ustadmobile.door.ktor.toDoorRequest
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.MemberDao_KtorRoute(
    serverConfig: DoorHttpServerConfig,
    daoCallAdapter: KtorCallDaoAdapter<MemberDao>,
) {
    get(path = "getFirstNameByMemberId") {
        val daoAndDb = daoCallAdapter(call)
        // The request is converted using the same database that came with the DAO.
        val response = daoAndDb.dao.getFirstNameByMemberId_DoorHttp(
            serverConfig, call.toDoorRequest(daoAndDb.db))
        call.respondDoorJson(response)
    }
}
