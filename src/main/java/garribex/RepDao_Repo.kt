/*
 * Forwards every RepDao call to _dao. Calls that write RepEntity run inside _repo's change monitor
 * under the table name RepEntity, with blocking writes going through withRepoChangeMonitor and
 * suspend writes through withRepoChangeMonitorAsync, and any value _dao returns comes back
 * unchanged.
 */
package garribex

import androidx.paging.PagingSource
import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.entities.DoorNode
import com.ustadmobile.door.replication.withRepoChangeMonitor
import com.ustadmobile.door.replication.withRepoChangeMonitorAsync
import com.ustadmobile.door.room.RoomDatabase
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.Flow

/**
 * Repository over RepDao: writes to RepEntity run inside _repo's change monitor; reads and
 * DoorNode inserts go straight to _dao.
 */
class RepDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: RepDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
) : RepDao {

  /**
   * DoorNode inserts bypass the change monitor, which is only ever given the RepEntity table name.
   */
  override suspend fun insertDoorNodeAsync(node: DoorNode) {
    _dao.insertDoorNodeAsync(node)
  }

  override fun insertDoorNode(node: DoorNode) {
    _dao.insertDoorNode(node)
  }

  /**
   * The id from _dao.insertAsync is the block's result and is returned as is.
   */
  override suspend fun insertAsync(repEntity: RepEntity): Long {
    return _repo.withRepoChangeMonitorAsync("RepEntity") {
      _dao.insertAsync(repEntity) }
  }

  override fun insert(repEntity: RepEntity): Long {
    return _repo.withRepoChangeMonitor("RepEntity") {
      _dao.insert(repEntity) }
  }

  /**
   * The whole list is inserted within one monitor block, not one block per entity.
   */
  override fun insertList(repEntityList: List<RepEntity>) {
    _repo.withRepoChangeMonitor("RepEntity") {
      _dao.insertList(repEntityList) }
  }

  /**
   * insertHttp is handled here like any other insert: it is forwarded to _dao inside the async
   * monitor.
   */
  override suspend fun insertHttp(entity: RepEntity): Long {
    return _repo.withRepoChangeMonitorAsync("RepEntity") {
      _dao.insertHttp(entity) }
  }

  override fun interfaceInsertFun(entity: RepEntity) {
    _repo.withRepoChangeMonitor("RepEntity") {
      _dao.interfaceInsertFun(entity) }
  }

  /**
   * Updates are monitored under the same table name as inserts.
   */
  override fun update(repEntity: RepEntity) {
    _repo.withRepoChangeMonitor("RepEntity") {
      _dao.update(repEntity) }
  }

  override suspend fun updateAsync(repEntity: RepEntity) {
    _repo.withRepoChangeMonitorAsync("RepEntity") {
      _dao.updateAsync(repEntity) }
  }

  override fun countEntities(): Int {
    return _dao.countEntities()
  }

  override fun findByUid(uid: Long): RepEntity? {
    return _dao.findByUid(uid)
  }

  override suspend fun findByUidAsync(uid: Long): RepEntity? {
    return _dao.findByUidAsync(uid)
  }

  override suspend fun findAllAsync(): List<RepEntity> {
    return _dao.findAllAsync()
  }

  override suspend fun selectSyncNodeId(): Long {
    return _dao.selectSyncNodeId()
  }

  override suspend fun findInStringList(strList: List<String>): List<RepEntity> {
    return _dao.findInStringList(strList)
  }

  override suspend fun sqliteOnlyFun(num1: Int, num2: Int): Long {
    return _dao.sqliteOnlyFun(num1, num2)
  }

  /**
   * The flow and the paging source are returned exactly as _dao builds them, so what they emit is
   * up to _dao.
   */
  override fun findAllAsFlow(): Flow<List<RepEntity>> {
    return _dao.findAllAsFlow()
  }

  override fun findAllPaged(): PagingSource<Int, RepEntity> {
    return _dao.findAllPaged()
  }
}
