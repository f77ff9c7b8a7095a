/*
 * Sits in front of a RepWithAttachmentDao and adjusts the entity before each write. insert,
 * insertAsync and replace take a key from the root database's primary key manager when waUid is 0,
 * and every write sets waVersionId to the current time. The entity is changed in place, so the
 * caller's object carries the new waUid and waVersionId.
 */
package garribex

import com.ustadmobile.door.ext.getDoorPrimaryKeyManager
import com.ustadmobile.door.ext.getRootDatabase
import com.ustadmobile.door.room.RoomDatabase
import com.ustadmobile.door.util.systemTimeInMillis

/**
 * Wraps RepWithAttachmentDao so every write fills in a missing waUid (table 50) and stamps the
 * version column waVersionId before delegating; reads pass straight through.
 */
class RepWithAttachmentDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: RepWithAttachmentDao
) : RepWithAttachmentDao() {

    override fun insert(entityWithAttachment: RepEntityWithAttachment): Long {
        val _pkManager = _db.getRootDatabase().getDoorPrimaryKeyManager()
        if(entityWithAttachment.waUid == 0L)
            { entityWithAttachment.waUid = _pkManager.nextId(50) }

        // Stamped after the key is settled and before delegating, so the stored row holds the same
        // version as the caller's object.
        entityWithAttachment.waVersionId = systemTimeInMillis()
        _dao.insert(entityWithAttachment)

        // Returns waUid rather than what _dao.insert reports; for a waUid of 0, this is the id
        // drawn for table 50.
        return entityWithAttachment.waUid
    }

    override suspend fun insertAsync(entityWithAttachment: RepEntityWithAttachment): Long {
        val _pkManager = _db.getRootDatabase().getDoorPrimaryKeyManager()
        if(entityWithAttachment.waUid == 0L)
            { entityWithAttachment.waUid = _pkManager.nextIdAsync(50) }

        entityWithAttachment.waVersionId = systemTimeInMillis()
        _dao.insertAsync(entityWithAttachment)

        return entityWithAttachment.waUid
    }

    override fun replace(entityWithAttachment: RepEntityWithAttachment) {
        val _pkManager = _db.getRootDatabase().getDoorPrimaryKeyManager()
        if(entityWithAttachment.waUid == 0L)
            { entityWithAttachment.waUid = _pkManager.nextId(50) }

        entityWithAttachment.waVersionId = systemTimeInMillis()
        _dao.replace(entityWithAttachment)
    }

    /**
     * update never assigns a key, so waUid must already name a row; only the version is refreshed.
     */
    override fun update(entity: RepEntityWithAttachment) {
        entity.waVersionId = systemTimeInMillis()
        _dao.update(entity)
    }

    override fun findByUid(uid: Long): RepEntityWithAttachment? {
        return _dao.findByUid(uid)
    }
}
