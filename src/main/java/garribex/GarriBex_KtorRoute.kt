/*
 * Mounts Door's replication endpoints for GarriBex under a "replication" path on whatever Ktor
 * Route this extension is called on.
 */
package garribex

import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.ktor.KtorCallDbAdapter
import com.ustadmobile.door.ktor.routes.ReplicationRoute
import io.ktor.server.routing.Route
import io.ktor.server.routing.route

fun Route.GarriBex_KtorRoute(serverConfig: DoorHttpServerConfig,
    dbCallAdapter: KtorCallDbAdapter<GarriBex>) {

    route("replication") {
        ReplicationRoute(serverConfig, dbCallAdapter)
    }
}
