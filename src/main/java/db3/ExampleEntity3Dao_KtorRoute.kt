/*
 * Registers a Ktor GET route that hands each call's request to the HTTP extension above and writes
 * back the DoorJsonResponse it builds.
 */
package db3

import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.ktor.KtorCallDaoAdapter
import com.ustadmobile.door.ktor.respondDoorJson
import com.ustadmobile.door.ktor.toDoorRequest
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.ExampleEntity3Dao_KtorRoute(
    serverConfig: DoorHttpServerConfig,
    daoCallAdapter: KtorCallDaoAdapter<ExampleEntity3Dao>,
) {
    get("findAllWithCardNumAbove"){
        // The adapter is invoked on every request to supply the dao and db used for that call.
        daoCallAdapter(call).also {
            val _context = call
            val _result = it.dao.findAllWithCardNumAbove_DoorHttp(
                serverConfig = serverConfig,
                request = _context.toDoorRequest(it.db)
            )
            _context.respondDoorJson(_result)
        }
    }
}
