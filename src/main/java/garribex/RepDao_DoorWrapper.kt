/*
 * Wraps a RepDao so that entity inserts and updates are prepared before they reach it. Inserts
 * give a RepEntity whose rePrimaryKey is 0 a new key from the root database's Door primary key
 * manager. Inserts and updates also stamp reLastChangeTime with the current system time, then
 * delegate. DoorNode inserts, counts, lookups, flows and paging sources go straight to the wrapped
 * DAO. Entities are changed in place, so callers see the assigned key and timestamp afterwards.
 */
package garribex

import androidx.paging.PagingSource
import com.ustadmobile.door.entities.DoorNode
import com.ustadmobile.door.ext.getRootDatabase
import com.ustadmobile.door.ext.getDoorPrimaryKeyManager
import com.ustadmobile.door.room.RoomDatabase
import com.ustadmobile.door.util.systemTimeInMillis
import kotlinx.coroutines.flow.Flow

/**
 * _db is only used to reach the root database's primary key manager; _dao does all the storage and
 * querying.
 */
class RepDao_DoorWrapper(private val _db: RoomDatabase, private val _dao: RepDao) : RepDao {
    
    override suspend fun insertDoorNodeAsync(node: DoorNode) {
        _dao.insertDoorNodeAsync(node)
    }
    
    override fun insertDoorNode(node: DoorNode) {
        _dao.insertDoorNode(node)
    }

    override suspend fun insertAsync(repEntity: RepEntity): Long {
        val _pkManager = _db.getRootDatabase().getDoorPrimaryKeyManager()
        // A key of 0 counts as unassigned; any nonzero key is kept, so a caller can insert with a
        // key it chose.
        if(repEntity.rePrimaryKey == 0L)
            { repEntity.rePrimaryKey = _pkManager.nextIdAsync(500) }
    
        // The timestamp is set after the key and before delegating, so the stored row carries
        // both.
        repEntity.reLastChangeTime = systemTimeInMillis()
        _dao.insertAsync(repEntity)
    
        // The key read back from the entity is returned, not a value from the wrapped insert.
        return repEntity.rePrimaryKey
    }

    override fun insert(repEntity: RepEntity): Long {
        val _pkManager = _db.getRootDatabase().getDoorPrimaryKeyManager()
        if(repEntity.rePrimaryKey == 0L)
            { repEntity.rePrimaryKey = _pkManager.nextId(500) }
    
        repEntity.reLastChangeTime = systemTimeInMillis()
        _dao.insert(repEntity)
    
        return repEntity.rePrimaryKey
    }

    override fun insertList(repEntityList: List<RepEntity>) {
        val _pkManager = _db.getRootDatabase().getDoorPrimaryKeyManager()
        repEntityList.forEach {
            if(it.rePrimaryKey == 0L) {
                it.rePrimaryKey = _pkManager.nextId(500)
            }
            // systemTimeInMillis is called once per item, so items in one list may get different
            // timestamps.
            it.reLastChangeTime = systemTimeInMillis()
        }
        // The whole list is delegated in one call, only after every item has a key.
        _dao.insertList(repEntityList)
    }

    override fun update(repEntity: RepEntity) {
        repEntity.reLastChangeTime = systemTimeInMillis()
        _dao.update(repEntity)
    }

    override suspend fun updateAsync(repEntity: RepEntity) {
        repEntity.reLastChangeTime = systemTimeInMillis()
        _dao.updateAsync(repEntity)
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

    /**
     * Follows the same key-then-timestamp path as insertAsync.
     */
    override suspend fun insertHttp(entity: RepEntity): Long {
        val _pkManager = _db.getRootDatabase().getDoorPrimaryKeyManager()
        if(entity.rePrimaryKey == 0L)
            { entity.rePrimaryKey = _pkManager.nextIdAsync(500) }
    
        entity.reLastChangeTime = systemTimeInMillis()
        _dao.insertHttp(entity)
    
        return entity.rePrimaryKey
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

    override fun findAllAsFlow(): Flow<List<RepEntity>> {
        return _dao.findAllAsFlow()
    }

    override fun findAllPaged(): PagingSource<Int, RepEntity> {
        return _dao.findAllPaged()
    }

    /**
     * Nothing is returned, so the caller reads an assigned key from entity.rePrimaryKey.
     */
    override fun interfaceInsertFun(entity: RepEntity) {
        val _pkManager = _db.getRootDatabase().getDoorPrimaryKeyManager()
        if(entity.rePrimaryKey == 0L)
            { entity.rePrimaryKey = _pkManager.nextId(500) }
    
        entity.reLastChangeTime = systemTimeInMillis()
        _dao.interfaceInsertFun(entity)
    }
}
