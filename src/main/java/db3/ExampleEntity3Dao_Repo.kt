/*
 * Exposes ExampleEntity3Dao through a repository that hands every call to the local DAO in _dao.
 * Writes run inside a repo change monitor keyed by a table name, and lookups by uid read only
 * local data. findAllWithCardNumAbove first sends a GET to the server, lets the database apply the
 * response, and then queries locally.
 */
package db3

import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.ext.doorNodeIdHeader
import com.ustadmobile.door.ext.setRepoUrl
import com.ustadmobile.door.replication.onClientRepoDoorMessageHttpResponse
import com.ustadmobile.door.replication.withRepoChangeMonitor
import com.ustadmobile.door.replication.withRepoChangeMonitorAsync
import com.ustadmobile.door.room.RoomDatabase
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.serializer

class ExampleEntity3Dao_Repo (
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: ExampleEntity3Dao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String,
) : ExampleEntity3Dao()  {

    override suspend fun insertAsync(exampleEntity3: ExampleEntity3) : Long {
        // The insert runs inside a change monitor tagged "ExampleEntity3", and the DAO's returned
        // Long is passed back unchanged.
        return _repo.withRepoChangeMonitorAsync("ExampleEntity3") {
            _dao.insertAsync(exampleEntity3)
        }
    }

    override fun insert(exampleEntity3: ExampleEntity3) : Long {
        return _repo.withRepoChangeMonitor("ExampleEntity3") {
            _dao.insert(exampleEntity3)
        }
    }

    override suspend fun insertDifferently(cardNumber: Int, name: String, time: Long) {
        return _repo.withRepoChangeMonitorAsync("ExampleEntity3") {
            _dao.insertDifferently(cardNumber, name, time)
        }
    }

    override suspend fun insertOutgoingReplication(entityUid: Long, destination: Long) {
        // This change monitor is keyed to "OutgoingReplication" instead of "ExampleEntity3".
        return _repo.withRepoChangeMonitorAsync("OutgoingReplication") {
            _dao.insertOutgoingReplication(entityUid, destination)
        }
    }

	/**
	 * No server request is made here; the result comes only from the local DAO.
	 */
	override suspend fun findByUid(uid: Long) : ExampleEntity3? {
        return _dao.findByUid(uid)
    }

	override fun findByUidAsFlow(uid: Long) : Flow<ExampleEntity3?> {
        return _dao.findByUidAsFlow(uid)
    }

    override suspend fun findAllWithCardNumAbove(minCardNum: Int) : List<ExampleEntity3> {
        val _repoName = "ExampleEntity3Dao"
        val _repoFunName = "findAllWithCardNumAbove"
        // This builds "ExampleEntity3Dao/findAllWithCardNumAbove", which setRepoUrl joins to the
        // repo's configured URL.
        val _path = "$_repoName/$_repoFunName"
        // Pull replicated data from the server first; on failure fall back to local data
        try {
            val _response = _httpClient.get {
                setRepoUrl(_repo.config, _path)
                doorNodeIdHeader(_repo)
                // The no-store header asks that the response not be served from a cache.
                header("cache-control", "no-store")
                // The value is JSON-encoded, so minCardNum 5 is sent as "5".
                parameter("minCardNum", _repo.config.json.encodeToString(Int.serializer(), minCardNum))
            }

            // The response is applied to the local database before the query below, so pulled rows
            // appear in its result.
            _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
        }catch (e: Exception){
            // Any exception is logged at verbose level and swallowed.
            Napier.v(throwable = e, tag = "DoorLog") { "${_repo}: repoHttpRequestWithFallback: exception for $_path" }
        }

        return _dao.findAllWithCardNumAbove(minCardNum)
    }


}
