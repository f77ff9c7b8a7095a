/*
 * Wraps an ExampleDatabase2 and passes every DAO getter, table operation, transaction and close
 * straight to the wrapped database. The wrapper itself is also an ExampleDatabase2, so callers can
 * hold it wherever the plain database is expected. It also builds a JVM node event manager over
 * the wrapped database and reports this node's id. getDaoByClass lets callers fetch a DAO by its
 * Kotlin class rather than by a named getter.
 */
package db2

import com.ustadmobile.door.DoorDatabaseWrapper
import com.ustadmobile.door.log.DoorLogger
import com.ustadmobile.door.message.DoorMessageCallback
import com.ustadmobile.door.nodeevent.NodeEventManagerCommon
import com.ustadmobile.door.nodeevent.NodeEventManagerJvm
import com.ustadmobile.door.room.InvalidationTracker
import com.ustadmobile.door.room.RoomDatabase
import kotlin.reflect.KClass

@Suppress("unused", "unchecked")
class ExampleDatabase2_DoorWrapper constructor(
    private val _db: ExampleDatabase2,
    override val nodeId: Long,
    private val messageCallback: DoorMessageCallback<ExampleDatabase2>,
    logger: DoorLogger,
    dbName: String
) : ExampleDatabase2(), DoorDatabaseWrapper<ExampleDatabase2> {

    /**
     * Built from the wrapped database, not from this wrapper, at construction time, using the same
     * callback, logger and name passed to the constructor.
     */
    override val nodeEventManager: NodeEventManagerCommon<ExampleDatabase2> = NodeEventManagerJvm(_db, messageCallback, logger, dbName)

    override val dbVersion: Int
        get() = 2

    /**
     * Uses the wrapped database's toString, so the name shows which instance is wrapped.
     */
    override val dbName: String
        get() = "DoorWrapper for [${_db}]"

    /**
     * Exposes the unwrapped database for code that needs to get past this wrapper.
     */
    override val realDatabase: RoomDatabase
        get() = _db

    override val invalidationTracker: InvalidationTracker
        get() = _db.invalidationTracker

    @Suppress("unused", "unchecked")
    override fun createAllTables(): List<String> {
        return _db.createAllTables()
    }

    override fun exampleSyncableDao(): ExampleSyncableDao {
        return _db.exampleSyncableDao()
    }

    override fun exampleDao2(): ExampleDao2 {
        return _db.exampleDao2()
    }

    override fun exampleLinkedEntityDao(): ExampleLinkEntityDao {
        return _db.exampleLinkedEntityDao()
    }

    override fun examlpeDaoWithInterface(): ExampleDaoWithInterface {
        return _db.examlpeDaoWithInterface()
    }

    override fun exampleEntityPkIntDao(): ExampleEntityPkIntDao {
        return _db.exampleEntityPkIntDao()
    }

    override fun accessGrantDao(): AccessGrantDao {
        return _db.accessGrantDao()
    }

    override fun clearAllTables() {
        _db.clearAllTables()
    }

    /**
     * Runs the block inside the wrapped database's transaction; this class opens no transaction of
     * its own.
     */
    override fun runInTransaction(runnable: Runnable) {
        _db.runInTransaction(runnable)
    }

    @Suppress("unused", "unchecked")
    override fun <T : Any> getDaoByClass(daoClass: KClass<T>): T {
        // Compares the class exactly, so a subclass or another interface of a DAO hits the else
        // branch and throws. The cast to T matches because each branch returns the DAO whose class
        // is the key.
        return when(daoClass){
            ExampleSyncableDao::class -> exampleSyncableDao()
            ExampleDao2::class -> exampleDao2()
            ExampleLinkEntityDao::class -> exampleLinkedEntityDao()
            ExampleDaoWithInterface::class -> examlpeDaoWithInterface()
            ExampleEntityPkIntDao::class -> exampleEntityPkIntDao()
            AccessGrantDao::class -> accessGrantDao()
            else -> throw IllegalArgumentException("No such DAO on this DB")
        } as T
    }

    /**
     * Closing the wrapper closes the wrapped database too.
     */
    override fun close() {
        _db.close()
    }
}
