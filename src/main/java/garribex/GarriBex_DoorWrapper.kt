/*
 * Wraps a GarriBex instance so that callers get Door-facing DAOs and a JVM node event manager,
 * while storage work goes straight to the wrapped database. repDao and repWithAttachmentDao return
 * lazily created wrapper DAOs built around the wrapped database's own DAOs. compositePkDao comes
 * back unwrapped. Table creation, clearing, transactions, invalidation tracking and close all
 * forward to _db.
 */
package garribex

import com.ustadmobile.door.DoorDatabaseWrapper
import com.ustadmobile.door.log.DoorLogger
import com.ustadmobile.door.message.DoorMessageCallback
import com.ustadmobile.door.nodeevent.NodeEventManagerCommon
import com.ustadmobile.door.nodeevent.NodeEventManagerJvm
import com.ustadmobile.door.room.InvalidationTracker
import com.ustadmobile.door.room.RoomDatabase

import kotlin.reflect.KClass

class GarriBex_DoorWrapper(
    private val _db: GarriBex,
    override val nodeId: Long,
    private val messageCallback: DoorMessageCallback<GarriBex>,
    logger: DoorLogger,
    dbName: String,
) : GarriBex(), DoorDatabaseWrapper<GarriBex> {
    /**
     * Created once on first use, then shared by repDao and getDaoByClass.
     */
    val _RepDao: RepDao by lazy {
        RepDao_DoorWrapper(_db, _db.repDao)
    }

    /**
     * Follows the same lazy pattern as _RepDao, so repWithAttachmentDao and getDaoByClass share
     * one instance.
     */
    val _RepWithAttachmentDao: RepWithAttachmentDao by lazy {
        RepWithAttachmentDao_DoorWrapper(_db, _db.repWithAttachmentDao)
    }

    override val nodeEventManager: NodeEventManagerCommon<GarriBex> =
        NodeEventManagerJvm(_db, messageCallback, logger, dbName)

    override val dbVersion: Int
        get() = 1


    override val dbName: String
        get() = "DoorWrapper for [" + _db + "]"

    override val repDao: RepDao
        get() = _RepDao

    override val compositePkDao: CompositePkDao
        get() = _db.compositePkDao

    override val repWithAttachmentDao: RepWithAttachmentDao
        get() = _RepWithAttachmentDao

    override val realDatabase: RoomDatabase
        get() = _db

    override val invalidationTracker: InvalidationTracker
        get() = _db.invalidationTracker

    override fun createAllTables(): List<String>{
        return _db.createAllTables()
    }

    override fun clearAllTables(){
        _db.clearAllTables()
    }

    override fun runInTransaction(runnable: Runnable){
        _db.runInTransaction(runnable)
    }

    /**
     * KClass equality decides the match, so a subclass or supertype of the three DAO classes does
     * not match and throws IllegalArgumentException. The casts are unchecked, but each branch
     * returns the DAO its class names.
     */
    override  fun <T: Any> getDaoByClass(daoClass: KClass<T>): T {
        return when (daoClass) {
            RepDao::class -> {
                repDao as T
            }
            CompositePkDao::class -> {
                compositePkDao as T
            }
            RepWithAttachmentDao::class -> {
                repWithAttachmentDao as T
            }
            else -> {
                throw IllegalArgumentException("No such DAO on this DB")
            }
        }
    }

    override fun close() {
        _db.close()
    }
}
