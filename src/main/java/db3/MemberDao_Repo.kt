/*
 * Wraps a local MemberDao as a repository. The insert runs inside the repository's change monitor
 * for the "Member" table, and three lookups go straight to the local DAO. The first-name lookup
 * asks the server over HTTP first and falls back to the local DAO if that fails. The remote call
 * uses the repository config's client and JSON, not the constructor's _httpClient.
 */
package db3

import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.ext.doorNodeIdHeader
import com.ustadmobile.door.ext.setRepoUrl
import com.ustadmobile.door.replication.withRepoChangeMonitorAsync
import com.ustadmobile.door.room.RoomDatabase
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class MemberDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: MemberDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
): MemberDao() {

    override suspend fun insertAsync(member: Member): Long {
        // Returns whatever Long the DAO insert produces, unchanged by the monitor wrapper.
        return _repo.withRepoChangeMonitorAsync("Member") {
            _dao.insertAsync(member)
        }
    }

    override suspend fun findByUid(memberUid: Long): Member? {
        return _dao.findByUid(memberUid)
    }

    override suspend fun checkMemberNodeHasPermission(postUid: Long, nodeId: Long): Boolean {
        return _dao.checkMemberNodeHasPermission(postUid, nodeId)
    }

    override suspend fun findAuthorByPostUid(postUid: Long): Member? {
        return _dao.findAuthorByPostUid(postUid)
    }

    override suspend fun getFirstNameByMemberId(memberUid: Long): String? {
        val repoPath = "MemberDao/getFirstNameByMemberId"
        // Ask the server first; on any failure fall back to the local DAO
        try {
            val json = _repo.config.json
            val deserializer = String.serializer().nullable
            val response = _repo.config.httpClient.get {
                setRepoUrl(_repo.config, "MemberDao/getFirstNameByMemberId")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                // The uid is JSON-encoded, so 42 is sent as the text 42.
                parameter("memberUid", _repo.config.json.encodeToString(Long.serializer(), memberUid))
            }
            // The body is decoded as a nullable String, so a JSON null returns null with no local
            // fallback.
            return json.decodeFromString(deserializer, response.bodyAsText())
        } catch (e: Exception) {
            // Only logs at verbose level; the exception is swallowed.
            Napier.v(throwable = e, tag = "DoorLog") {
                "$_repo: repoHttpRequestWithFallback: exception for $repoPath"
            }
        }
        // Reached only when the request or decoding threw.
        return _dao.getFirstNameByMemberId(memberUid)
    }
}
