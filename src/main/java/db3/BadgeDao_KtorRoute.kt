/*
 * Registers a Ktor GET endpoint named findBadgeByUid. On each call it resolves the DAO and its
 * database, passes the request to findBadgeByUid_DoorHttp, and sends the result back as Door JSON.
 */
package db3

import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.ktor.KtorCallDaoAdapter
import com.ustadmobile.door.ktor.respondDoorJson
import com.ustadmobile.door.ktor.toDoorRequest
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.BadgeDao_KtorRoute(serverConfig: DoorHttpServerConfig, daoCallAdapter: KtorCallDaoAdapter<BadgeDao>) {
    get("findBadgeByUid") {
        // The DAO and database are resolved again for every call, never cached across requests.
        val daoAndDb= daoCallAdapter.invoke(call)
        val dao: BadgeDao = daoAndDb.dao
        val _result = dao.findBadgeByUid_DoorHttp(serverConfig, call.toDoorRequest(daoAndDb.db))
        call.respondDoorJson(_result)
    }
}
