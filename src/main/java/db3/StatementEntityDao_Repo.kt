/*
 * Wraps a local StatementEntityDao so that statements are read and written through a repository.
 * Inserts run locally inside the repository's change monitor for the StatementEntity table. The
 * list and flow lookups read only the local DAO. The uid lookup first calls the remote endpoint
 * and hands the reply to the database, then always reads locally, so a failed request still
 * returns the local row or null.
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
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.serializer

class StatementEntityDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: StatementEntityDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
): StatementEntityDao() {

    override suspend fun insertAsync(entity: StatementEntity) {
        _repo.withRepoChangeMonitorAsync("StatementEntity") {
            _dao.insertAsync(entity)
        }
    }

    override suspend fun findAllAsync(): List<StatementEntity> {
        var _result:  List<StatementEntity>?
        _result = _dao.findAllAsync()
        return _result
    }

    override fun findByUidAsFlow(uidHi: Long, uidLo: Long): Flow<StatementEntity?> {
        var _result:  Flow<StatementEntity?>?
        _result = _dao.findByUidAsFlow(uidHi, uidLo)
        return _result
    }

    override suspend fun findByUidAsync(uidHi: Long, uidLo: Long): StatementEntity? {
        var _result:  StatementEntity?
        try {
            val _path = "StatementEntityDao/findByUidAsync" 
            val _response = _httpClient.get {
                setRepoUrl(_repo.config, _path)
                doorNodeIdHeader(_repo)
                // Asks that this lookup not be answered from an HTTP cache.
                header("cache-control", "no-store")
                // Each half of the uid is sent JSON-encoded, so a Long of 42 becomes the text 42.
                parameter("uidHi", _repo.config.json.encodeToString(Long.serializer(), uidHi))
                parameter("uidLo", _repo.config.json.encodeToString(Long.serializer(), uidLo))
            }
            _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
        }catch(_t: Exception) {
            Napier.v(message = {"${_repo}: repoHttpRequestWithFallback: exception for ${"StatementEntityDao/findByUidAsync"}"}, throwable =  _t, tag = "DoorLog")
        }
        // Runs whether or not the remote request succeeded.
        _result = _dao.findByUidAsync(uidHi, uidLo)
        return _result
    }

}
