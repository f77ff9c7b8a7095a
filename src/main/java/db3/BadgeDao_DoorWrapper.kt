package db3

import com.ustadmobile.door.ext.getDoorPrimaryKeyManager
import com.ustadmobile.door.ext.getRootDatabase
import com.ustadmobile.door.room.RoomDatabase
import com.ustadmobile.door.util.systemTimeInMillis

/**
 * Wraps BadgeDao so an insert gets a key from the key manager when it has none and a stamped
 * badgeLastChangeTime; reads pass straight through.
 */
class BadgeDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: BadgeDao
) : BadgeDao() {
  override suspend fun insertAsync(badge: Badge): Long {
    val _doorWrapperPkManager = _db.getRootDatabase().getDoorPrimaryKeyManager()
    if(badge.badgeUid==0L) {
      badge.badgeUid = _doorWrapperPkManager.nextIdAsync(1702)
    }

    badge.badgeLastChangeTime = systemTimeInMillis()
    _dao.insertAsync(badge)
    return badge.badgeUid
  }

  override suspend fun findBadgeByUid(uid: Long): BadgeWithTotal? = _dao.findBadgeByUid(uid)
}
