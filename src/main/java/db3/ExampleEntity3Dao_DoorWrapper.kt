/*
 * Wraps an ExampleEntity3Dao so that inserted entities get a primary key and an update timestamp
 * before the wrapped DAO stores them, while every query and other write passes straight through.
 * Both insert variants fetch the key manager from the root database, fill the key only if unset,
 * stamp the time, delegate, then return the key.
 */
package db3

import com.ustadmobile.door.ext.getDoorPrimaryKeyManager
import com.ustadmobile.door.ext.getRootDatabase
import com.ustadmobile.door.room.RoomDatabase
import com.ustadmobile.door.util.systemTimeInMillis

import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
class ExampleEntity3Dao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: ExampleEntity3Dao
) : ExampleEntity3Dao() {
  override suspend fun insertAsync(exampleEntity3: ExampleEntity3): Long {
    val _doorWrapperPkManager = _db.getRootDatabase().getDoorPrimaryKeyManager()
    // Zero means unassigned, so a caller-supplied key such as 7 is kept unchanged.
    if(exampleEntity3.eeUid==0L) {
      exampleEntity3.eeUid = _doorWrapperPkManager.nextIdAsync(542)
    }

    // The stamp overwrites any existing value on every insert.
    exampleEntity3.lastUpdatedTime = systemTimeInMillis()
    _dao.insertAsync(exampleEntity3)
    // Returns the entity's key rather than the wrapped DAO's insert result.
    return exampleEntity3.eeUid
  }

  override fun insert(exampleEntity3: ExampleEntity3): Long {
    val _doorWrapperPkManager = _db.getRootDatabase().getDoorPrimaryKeyManager()
    if(exampleEntity3.eeUid==0L) {
      exampleEntity3.eeUid = _doorWrapperPkManager.nextId(542)
    }

    exampleEntity3.lastUpdatedTime = systemTimeInMillis()
    _dao.insert(exampleEntity3)
    return exampleEntity3.eeUid
  }

  /**
   * Delegated as-is, so no key or timestamp is applied here.
   */
  override suspend fun insertDifferently(
    cardNumber: Int,
    name: String,
    time: Long
  ) = _dao.insertDifferently(cardNumber, name, time)

  override suspend fun insertOutgoingReplication(entityUid: Long, destination: Long) =
     _dao.insertOutgoingReplication(entityUid, destination)

  override suspend fun findByUid(uid: Long): ExampleEntity3? = _dao.findByUid(uid)

  override fun findByUidAsFlow(uid: Long): Flow<ExampleEntity3?> = _dao.findByUidAsFlow(uid)

  override suspend fun findAllWithCardNumAbove(minCardNum: Int): List<ExampleEntity3> =
      _dao.findAllWithCardNumAbove(minCardNum)
}
