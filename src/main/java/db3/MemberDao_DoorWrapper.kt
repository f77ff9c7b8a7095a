package db3

import com.ustadmobile.door.ext.getDoorPrimaryKeyManager
import com.ustadmobile.door.ext.getRootDatabase
import com.ustadmobile.door.room.RoomDatabase
import com.ustadmobile.door.util.systemTimeInMillis

/**
 * Wraps MemberDao so an insert gets a key from the key manager when it has none and a stamped
 * memberLastModified; reads pass straight through.
 */
class MemberDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: MemberDao
) : MemberDao() {
  override suspend fun insertAsync(member: Member): Long {
    val _doorWrapperPkManager = _db.getRootDatabase().getDoorPrimaryKeyManager()
    if(member.memberUid==0L) {
      member.memberUid = _doorWrapperPkManager.nextIdAsync(544)
    }

    member.memberLastModified = systemTimeInMillis()
    _dao.insertAsync(member)
    return member.memberUid
  }

  override suspend fun findByUid(memberUid: Long): Member? = _dao.findByUid(memberUid)

  override suspend fun checkMemberNodeHasPermission(postUid: Long, nodeId: Long): Boolean =
      _dao.checkMemberNodeHasPermission(postUid, nodeId)

  override suspend fun findAuthorByPostUid(postUid: Long): Member? = _dao.findAuthorByPostUid(postUid)

  override suspend fun getFirstNameByMemberId(memberUid: Long): String? =
      _dao.getFirstNameByMemberId(memberUid)
}
