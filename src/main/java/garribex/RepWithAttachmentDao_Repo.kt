/*
 * Wraps a RepWithAttachmentDao so that each write to RepEntityWithAttachment runs inside the
 * repository's change monitor, tagged with that table name. Each write returns the wrapped DAO's
 * result unchanged; the lookup by uid reads the wrapped DAO directly.
 */
package garribex

import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.replication.withRepoChangeMonitor
import com.ustadmobile.door.replication.withRepoChangeMonitorAsync
import com.ustadmobile.door.room.RoomDatabase

import io.ktor.client.HttpClient

@Suppress("unused", "USELESS_CAST", "REDUNDANT_PROJECTION", "LocalVariableName", "CAST_NEVER_SUCCEEDS")
class RepWithAttachmentDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: RepWithAttachmentDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
) : RepWithAttachmentDao() {

  override fun insert(entityWithAttachment: RepEntityWithAttachment): Long {
    return _repo.withRepoChangeMonitor("RepEntityWithAttachment") {
      _dao.insert(entityWithAttachment) }
  }

  /**
   * Uses the suspend form of the monitor so the insert can be awaited from a coroutine.
   */
  override suspend fun insertAsync(entityWithAttachment: RepEntityWithAttachment): Long {
    return _repo.withRepoChangeMonitorAsync("RepEntityWithAttachment") {
      _dao.insertAsync(entityWithAttachment) }
  }

  override fun replace(entityWithAttachment: RepEntityWithAttachment) {
    _repo.withRepoChangeMonitor("RepEntityWithAttachment") {
      _dao.replace(entityWithAttachment) }
  }

  /**
   * No change monitor here, because this call writes nothing.
   */
  override fun findByUid(uid: Long): RepEntityWithAttachment? {
    return _dao.findByUid(uid)
  }

  override fun update(entity: RepEntityWithAttachment) {
    _repo.withRepoChangeMonitor("RepEntityWithAttachment") {
      _dao.update(entity) }
  }
}
