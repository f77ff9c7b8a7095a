/*
 * Client-side BadgeDao that keeps a local database in step with the server. Inserts run on the
 * local DAO inside a change monitor for the Badge table. A lookup first sends a GET to
 * BadgeDao/findBadgeByUid and hands the reply to the local database, then answers from the local
 * DAO.
 */
package db3

import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.ext.doorNodeIdHeader
import com.ustadmobile.door.ext.setRepoUrl
import com.ustadmobile.door.replication.onClientRepoDoorMessageHttpResponse
import com.ustadmobile.door.replication.withRepoChangeMonitorAsync
import com.ustadmobile.door.room.RoomDatabase
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import kotlinx.serialization.builtins.serializer

class BadgeDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: BadgeDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
): BadgeDao() {

    override suspend fun insertAsync(badge: Badge): Long {
        // The monitor block's result, the id from the local insert, is what this method returns.
        return _repo.withRepoChangeMonitorAsync("Badge") {
            _dao.insertAsync(badge)
        }
    }

    override suspend fun findBadgeByUid(uid: Long): BadgeWithTotal? {
        val _path = "BadgeDao/findBadgeByUid"
        // Pull the badge from the server first; on failure the local copy is still read below.
        try {
            val _response = _httpClient.get {
                setRepoUrl(_repo.config, _path)
                doorNodeIdHeader(_repo)
                // no-store asks that the response not be cached, so each lookup reaches the
                // server.
                header("cache-control", "no-store")
                // The uid is JSON-encoded, for example 42 as "42", matching the Long serializer
                // the server side decodes with.
                parameter("uid", _repo.config.json.encodeToString(Long.serializer(), uid))
            }
            // The server's DoorMessage is applied to the local database before the local read
            // below.
            _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
        }catch(_t: Exception) {
            // Only Exception is caught. The failure is logged at verbose level under the DoorLog
            // tag, and the method continues.
            Napier.v(message = {"${_repo}: repoHttpRequestWithFallback: exception for $_path"}, throwable =  _t, tag = "DoorLog")
        }
        // The answer always comes from the local DAO, so it includes anything the reply above
        // stored.
        return _dao.findBadgeByUid(uid)
    }
}
