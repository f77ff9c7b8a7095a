/*
 * Wraps an ExampleSyncableDao so that every call is forwarded to the local _dao. Each insert or
 * update goes through _repo's withRepoChangeMonitor (or withRepoChangeMonitorAsync for suspend
 * calls), tagged with the table name "ExampleSyncableEntity", and returns the DAO's own result.
 * Query methods skip the wrapper and return _dao results unchanged.
 */
package db2

import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.SyncNode
import com.ustadmobile.door.replication.withRepoChangeMonitor
import com.ustadmobile.door.replication.withRepoChangeMonitorAsync
import com.ustadmobile.door.room.RoomDatabase

import io.ktor.client.HttpClient

/**
 * Of the constructor values, only _repo and _dao are used by the methods below.
 */
class ExampleSyncableDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: ExampleSyncableDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
) : ExampleSyncableDao() {
    /**
     * The lambda's value, which is the DAO's returned Long, is passed back out of
     * withRepoChangeMonitor as this method's result.
     */
    override fun insert(syncableEntity: ExampleSyncableEntity): Long {
        return _repo.withRepoChangeMonitor("ExampleSyncableEntity") {
            _dao.insert(syncableEntity)
        }
    }

    override fun insertList(syncableEntityList: List<ExampleSyncableEntity>) {
        _repo.withRepoChangeMonitor("ExampleSyncableEntity") {
            _dao.insertList(syncableEntityList)
        }
    }

    /**
     * Suspend writes use the Async wrapper, because a suspend DAO call can only be made from a
     * suspending block.
     */
    override suspend fun insertAndReturnList(entities: List<ExampleSyncableEntity>): List<Long> {
        return _repo.withRepoChangeMonitorAsync("ExampleSyncableEntity") {
            _dao.insertAndReturnList(entities)
        }
    }

    override suspend fun insertAsync(syncableEntity: ExampleSyncableEntity): Long {
        return _repo.withRepoChangeMonitorAsync("ExampleSyncableEntity") {
            _dao.insertAsync(syncableEntity)
        }
    }

    /**
     * Reads run straight on _dao with no change monitoring, since they modify nothing.
     */
    override fun findAll(): List<ExampleSyncableEntity> {
        return _dao.findAll()
    }

    override suspend fun findByListParam(numberList: List<Long>): List<ExampleSyncableEntity> {
        return _dao.findByListParam(numberList)
    }

    override fun findByUid(uid: Long): ExampleSyncableEntity? {
        return _dao.findByUid(uid)
    }

    override fun findByName(name: String?): ExampleSyncableEntity? {
        return _dao.findByName(name)
    }

    override fun findAllWithOtherByUid(): List<ExampleSyncableEntityWithOtherSyncableEntity> {
        return _dao.findAllWithOtherByUid()
    }

    /**
     * The wrapper is tagged with the same table name as the inserts, whatever uid is updated.
     */
    override fun updateNumberByUid(uid: Long, newNumber: Long) {
        _repo.withRepoChangeMonitor("ExampleSyncableEntity") {
            _dao.updateNumberByUid(uid, newNumber)
        }
    }

    override suspend fun updateAsync(exampleSyncableEntity: ExampleSyncableEntity) {
        _repo.withRepoChangeMonitorAsync("ExampleSyncableEntity") {
            _dao.updateAsync(exampleSyncableEntity)
        }
    }

    /**
     * Despite its name, this only calls the local _dao; _httpClient is never used here.
     */
    override suspend fun findOneFromWeb(): ExampleSyncableEntity? {
        return _dao.findOneFromWeb()
    }

    override suspend fun findOneValue(): Int {
        return _dao.findOneValue()
    }

    override fun getSyncNode(): SyncNode? {
        return _dao.getSyncNode()
    }

    /**
     * This write is also tagged as a change to "ExampleSyncableEntity".
     */
    override fun insertFromSelectQuery(name: String?, publik: Boolean) {
        _repo.withRepoChangeMonitor("ExampleSyncableEntity") {
            _dao.insertFromSelectQuery(name, publik)
        }
    }

}
