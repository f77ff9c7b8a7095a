/*
 * Installs the HTTP routes for ExampleDatabase2 on a Ktor route: a schema version check, a node id
 * and auth check, then a "replication" subroute. Both checks are added before the subroute, so
 * they cover every request that reaches the replication handler.
 */
package db2

import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.ktor.addDbVersionCheckIntercept
import com.ustadmobile.door.ktor.KtorCallDbAdapter
import com.ustadmobile.door.ktor.addNodeIdAndAuthCheckInterceptor
import com.ustadmobile.door.ktor.routes.ReplicationRoute
import io.ktor.server.routing.Route
import io.ktor.server.routing.route

@Suppress("NAME_SHADOWING", "RemoveRedundantQualifierName")
fun Route.ExampleDatabase2_KtorRoute(
    serverConfig: DoorHttpServerConfig,
    dbCallAdapter: KtorCallDbAdapter<ExampleDatabase2>) {
    // The version 2 here must agree with the version in the metadata, the wrapper and the
    // repository.
    addDbVersionCheckIntercept(2)
    addNodeIdAndAuthCheckInterceptor()
    //no query dao routes
    //no insert dao routes
    route("replication") {
        //no syncable dao routes
        ReplicationRoute(serverConfig, dbCallAdapter)
    }
}
