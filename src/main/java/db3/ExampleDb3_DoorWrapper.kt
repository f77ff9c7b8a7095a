/*
 * Wraps an ExampleDb3 so that callers get DAO wrappers in place of the raw DAOs, while table,
 * transaction, invalidation and close calls pass straight through to the wrapped database. Each
 * DAO property returns a lazily built wrapper that is given both the underlying database and its
 * DAO, so each wrapper instance is built at most once. getDaoByClass goes through those same
 * properties. A JVM node event manager is built at construction time from the database, the
 * message callback, the logger and the name.
 */
package db3

import com.ustadmobile.door.DoorDatabaseWrapper
import com.ustadmobile.door.log.DoorLogger
import com.ustadmobile.door.message.DoorMessageCallback
import com.ustadmobile.door.nodeevent.NodeEventManagerCommon
import com.ustadmobile.door.nodeevent.NodeEventManagerJvm
import com.ustadmobile.door.room.InvalidationTracker
import com.ustadmobile.door.room.RoomDatabase
import kotlin.reflect.KClass

class ExampleDb3_DoorWrapper(private val _db: ExampleDb3,
                             override val nodeId: Long,
                             private val messageCallback: DoorMessageCallback<ExampleDb3>,
                             logger: DoorLogger,
                             dbName: String,
                             ): ExampleDb3(), DoorDatabaseWrapper<ExampleDb3>  {

    // Each DAO wrapper is created on first access around the underlying database's DAO
    val _ExampleEntity3Dao: ExampleEntity3Dao by lazy {
        ExampleEntity3Dao_DoorWrapper(_db, _db.exampleEntity3Dao) }

    val _DiscussionPostDao: DiscussionPostDao by lazy {
        DiscussionPostDao_DoorWrapper(_db, _db.discussionPostDao) }

    val _MemberDao: MemberDao by lazy {
        MemberDao_DoorWrapper(_db, _db.memberDao) }

    val _BadgeDao: BadgeDao by lazy {
        BadgeDao_DoorWrapper(_db, _db.badgeDao) }

    val _StatementEntityDao: StatementEntityDao by lazy {
        StatementEntityDao_DoorWrapper(_db, _db.statementEntityDao) }

    /**
     * Here dbName is the constructor parameter, not the overridden property below, so the event
     * manager gets the name the caller passed in.
     */
    override val nodeEventManager: NodeEventManagerCommon<ExampleDb3> =  NodeEventManagerJvm(_db,
         messageCallback, logger, dbName)

    override val dbVersion: Int
        get() = 1

    /**
     * This does not return the constructor's dbName; it is built from the wrapped database's
     * string form.
     */
    override val dbName: String
        get() = "DoorWrapper for [$_db]"

    override val exampleEntity3Dao: ExampleEntity3Dao
        get() = _ExampleEntity3Dao

    override val discussionPostDao: DiscussionPostDao
        get() = _DiscussionPostDao

    override val memberDao: MemberDao
        get() = _MemberDao

    override val badgeDao: BadgeDao
        get() = _BadgeDao

    override val statementEntityDao: StatementEntityDao
        get() = _StatementEntityDao

    override val realDatabase: RoomDatabase
        get() = _db

    override val invalidationTracker: InvalidationTracker
        get() = _db.invalidationTracker

    override fun createAllTables(): List<String> {
       return _db.createAllTables()
    }

    override fun clearAllTables() {
       _db.clearAllTables()
    }

    override fun runInTransaction(runnable: Runnable) {
       _db.runInTransaction(runnable)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T: Any> getDaoByClass(daoClass: KClass<T>): T {
        // Matching is by exact KClass equality, so a subtype or any unlisted class throws. For
        // example, MemberDao::class returns the same MemberDao_DoorWrapper as memberDao.
        return when(daoClass) {
            ExampleEntity3Dao::class -> { exampleEntity3Dao }
            DiscussionPostDao::class -> { discussionPostDao }
            MemberDao::class -> { memberDao }
            BadgeDao::class -> { badgeDao }
            StatementEntityDao::class -> { statementEntityDao }
            else -> throw IllegalArgumentException("No such DAO on this DB")

        } as T
    }

    override fun close() {
       _db.close()
    }
}
