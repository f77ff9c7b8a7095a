/*
 * Extends a Ktor Route for RepWithAttachmentDao but registers no endpoints on it.
 */
package garribex

import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.ktor.KtorCallDaoAdapter
import io.ktor.server.routing.Route

fun Route.RepWithAttachmentDao_KtorRoute(
    serverConfig: DoorHttpServerConfig,
    daoCallAdapter: KtorCallDaoAdapter<RepWithAttachmentDao>
) {
}
