/*
 * Backs the ExampleDb3 database with a JDBC DataSource. A RoomDatabaseJdbcImplHelper built at
 * construction holds the connection settings, the table names and the invalidation tracker. The
 * DAO implementations, the node id auth cache and the primary key manager are each created on
 * first access. createAllTables only returns the schema SQL for SQLite or PostgreSQL and leaves
 * running it to the caller. clearAllTables runs a list of DELETE statements, and close hands
 * shutdown to the helper.
 */
package db3

import com.ustadmobile.door.DoorDatabaseJdbc
import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.DoorPrimaryKeyManager
import com.ustadmobile.door.ext.doorDatabaseMetadata
import com.ustadmobile.door.ext.execSqlBatch
import com.ustadmobile.door.ext.mutableLinkedListOf
import com.ustadmobile.door.ext.getNodeIdAuthCache
import com.ustadmobile.door.ext.getRootDatabase
import com.ustadmobile.door.log.DoorLogger
import com.ustadmobile.door.room.InvalidationTracker
import com.ustadmobile.door.room.RoomDatabase
import com.ustadmobile.door.room.RoomDatabaseJdbcImplHelper
import com.ustadmobile.door.room.RoomJdbcImpl
import com.ustadmobile.door.util.NodeIdAuthCache
import javax.sql.DataSource

/**
 * dbUrl, jdbcDbType and logger are plain constructor parameters, not properties, so they reach
 * only the helper and cannot be read from this object later.
 */
class ExampleDb3_JdbcImpl(
    override val doorJdbcSourceDatabase: RoomDatabase?,
    override val dataSource: DataSource,
    dbUrl: String,
    override val dbName: String,
    override val jdbcQueryTimeout: Int,
    jdbcDbType: Int,
    logger: DoorLogger,
) : ExampleDb3(), DoorDatabaseJdbc, RoomJdbcImpl {
        /**
         * Must stay equal to the version row that createAllTables inserts into _doorwayinfo (1);
         * changing one without the other leaves the stored and reported versions out of step.
         */
        override val dbVersion: Int
            get() = 1

        /**
         * tableNames and the InvalidationTracker are both built from the same allTables list in
         * the class metadata, so the tracker watches exactly the tables the helper knows about.
         */
        override val jdbcImplHelper: RoomDatabaseJdbcImplHelper = RoomDatabaseJdbcImplHelper(
            dataSource = dataSource,
            db = this,
            dbUrl = dbUrl,
            dbName = dbName,
            logger = logger,
            tableNames = this::class.doorDatabaseMetadata().allTables,
            invalidationTracker = InvalidationTracker(*this::class.doorDatabaseMetadata().allTables.toTypedArray()),
            jdbcDbType = jdbcDbType,
        )

        /**
         * Read from the helper on every access, so this database and its helper always share a
         * single tracker instance.
         */
        override val invalidationTracker: InvalidationTracker
            get() = jdbcImplHelper.invalidationTracker

        /**
         * On first access the database compares itself with its root database. If they are the
         * same, it builds its own cache. Otherwise it reuses the root's cache, so every database
         * under one root shares a single cache.
         */
        override val realNodeIdAuthCache: NodeIdAuthCache by lazy{
            if(this == getRootDatabase()) {
                NodeIdAuthCache(db = this)
            }else {
                getRootDatabase().getNodeIdAuthCache()
            }
        }

        override val realPrimaryKeyManager: DoorPrimaryKeyManager by lazy{
            // The metadata comes from ExampleDb3::class rather than this::class, and only the keys
            // of replicateEntities are passed.
            DoorPrimaryKeyManager(ExampleDb3::class.doorDatabaseMetadata().replicateEntities.keys)
        }

        /**
         * Each DAO is created once, on first use, and receives this database. The public override
         * exposes it only through its DAO interface type.
         */
        val _ExampleEntity3Dao: ExampleEntity3Dao_JdbcImpl by lazy{
            ExampleEntity3Dao_JdbcImpl(this)
        }
        override val exampleEntity3Dao: ExampleEntity3Dao
        get() = _ExampleEntity3Dao

        val _DiscussionPostDao: DiscussionPostDao_JdbcImpl by lazy{
            DiscussionPostDao_JdbcImpl(this)
        }
        override val discussionPostDao: DiscussionPostDao
        get() = _DiscussionPostDao

        val _MemberDao: MemberDao_JdbcImpl by lazy{
            MemberDao_JdbcImpl(this)
        }
        override val memberDao: MemberDao
        get() = _MemberDao

        val _BadgeDao: BadgeDao_JdbcImpl by lazy{
            BadgeDao_JdbcImpl(this)
        }
        override val badgeDao: BadgeDao
        get() = _BadgeDao

        val _StatementEntityDao: StatementEntityDao_JdbcImpl by lazy{
            StatementEntityDao_JdbcImpl(this)
        }
        override val statementEntityDao: StatementEntityDao
        get() = _StatementEntityDao

        /**
         * Builds the statements but does not run them; the order is _doorwayinfo first, then each
         * entity and replication table.
         */
        override fun createAllTables(): List<String>{
            val _stmtList = mutableLinkedListOf<String>()
            // Any dbType other than SQLite or PostgreSQL returns an empty list, so no tables are
            // created.
            when(jdbcImplHelper.dbType) {
                DoorDbType.SQLITE -> {
                    _stmtList.add("CREATE TABLE IF NOT EXISTS _doorwayinfo (dbVersion int primary key, dbHash varchar(255))")
                    // dbVersion is the primary key, so this INSERT of row 1 succeeds only when
                    // _doorwayinfo has no row with dbVersion 1 yet; unlike the CREATE statements
                    // it has no IF NOT EXISTS guard.
                    _stmtList.add("INSERT INTO _doorwayinfo VALUES (1, '')")
                    // Tables with a single-column key use INTEGER PRIMARY KEY AUTOINCREMENT, so
                    // SQLite assigns the key when a row is inserted without one.
                    _stmtList.add("CREATE TABLE IF NOT EXISTS ExampleEntity3 (  cardNumber  INTEGER  NOT NULL , name  TEXT , lastUpdatedTime  INTEGER  NOT NULL , nullableNumber  INTEGER , eeUid  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS DiscussionPost (  postReplyToPostUid  INTEGER  NOT NULL , postTitle  TEXT , postText  TEXT , postLastModified  INTEGER  NOT NULL , posterMemberUid  INTEGER  NOT NULL , isBanned  INTEGER , postUid  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS Member (  firstName  TEXT , lastName  TEXT , memberLastModified  INTEGER  NOT NULL , memberUid  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS OutgoingReplication (  destNodeId  INTEGER  NOT NULL , orPk1  INTEGER  NOT NULL , orPk2  INTEGER  NOT NULL  DEFAULT 0 , orPk3  INTEGER  NOT NULL  DEFAULT 0 , orPk4  INTEGER  NOT NULL  DEFAULT 0 , orTableId  INTEGER  NOT NULL , orUid  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS ReplicationOperation (  repOpRemoteNodeId  INTEGER  NOT NULL , repOpStatus  INTEGER  NOT NULL , repOpTableId  INTEGER  NOT NULL , PRIMARY KEY (repOpRemoteNodeId, repOpTableId) )")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS PendingRepositorySession (  endpointUrl  TEXT , remoteNodeId  INTEGER  NOT NULL , rsUid  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS Badge (  badgeName  TEXT , badgePoints  INTEGER  NOT NULL , badgeLastChangeTime  INTEGER  NOT NULL , badgeUid  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
                    // Keyed by the uidHi and uidLo pair, so both must be supplied on every insert.
                    _stmtList.add("CREATE TABLE IF NOT EXISTS StatementEntity (  uidHi  INTEGER  NOT NULL , uidLo  INTEGER  NOT NULL , lct  INTEGER  NOT NULL , name  TEXT , PRIMARY KEY (uidHi, uidLo) )")
                }
                DoorDbType.POSTGRES -> {
                    _stmtList.add("CREATE TABLE IF NOT EXISTS _doorwayinfo (dbVersion int primary key, dbHash varchar(255))")
                    _stmtList.add("INSERT INTO _doorwayinfo VALUES (1, '')")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS ExampleEntity3 (  cardNumber  INTEGER  NOT NULL , name  TEXT , lastUpdatedTime  BIGINT  NOT NULL , nullableNumber  INTEGER , eeUid  BIGSERIAL  PRIMARY KEY  NOT NULL )")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS DiscussionPost (  postReplyToPostUid  BIGINT  NOT NULL , postTitle  TEXT , postText  TEXT , postLastModified  BIGINT  NOT NULL , posterMemberUid  BIGINT  NOT NULL , isBanned  BOOL , postUid  BIGSERIAL  PRIMARY KEY  NOT NULL )")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS Member (  firstName  TEXT , lastName  TEXT , memberLastModified  BIGINT  NOT NULL , memberUid  BIGSERIAL  PRIMARY KEY  NOT NULL )")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS OutgoingReplication (  destNodeId  BIGINT  NOT NULL , orPk1  BIGINT  NOT NULL , orPk2  BIGINT  NOT NULL  DEFAULT 0 , orPk3  BIGINT  NOT NULL  DEFAULT 0 , orPk4  BIGINT  NOT NULL  DEFAULT 0 , orTableId  INTEGER  NOT NULL , orUid  BIGSERIAL  PRIMARY KEY  NOT NULL )")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS ReplicationOperation (  repOpRemoteNodeId  BIGINT  NOT NULL , repOpStatus  INTEGER  NOT NULL , repOpTableId  INTEGER  NOT NULL , PRIMARY KEY (repOpRemoteNodeId, repOpTableId) )")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS PendingRepositorySession (  endpointUrl  TEXT , remoteNodeId  BIGINT  NOT NULL , rsUid  BIGSERIAL  PRIMARY KEY  NOT NULL )")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS Badge (  badgeName  TEXT , badgePoints  INTEGER  NOT NULL , badgeLastChangeTime  BIGINT  NOT NULL , badgeUid  BIGSERIAL  PRIMARY KEY  NOT NULL )")
                    _stmtList.add("CREATE TABLE IF NOT EXISTS StatementEntity (  uidHi  BIGINT  NOT NULL , uidLo  BIGINT  NOT NULL , lct  BIGINT  NOT NULL , name  TEXT , PRIMARY KEY (uidHi, uidLo) )")
                }
                else -> {}
            }
            return _stmtList
        }

        /**
         * Deletes the rows of the eight tables that createAllTables creates, but leaves the tables
         * in place. _doorwayinfo is not listed, so the version row survives. On SQLite, DELETE
         * does not reset AUTOINCREMENT counters, so new keys continue from the old maximum.
         */
        fun makeClearAllTablesSql(): List<String> {
            val _stmtList = mutableListOf<String>()
            _stmtList.add("DELETE FROM ExampleEntity3")
            _stmtList.add("DELETE FROM DiscussionPost")
            _stmtList.add("DELETE FROM Member")
            _stmtList.add("DELETE FROM OutgoingReplication")
            _stmtList.add("DELETE FROM ReplicationOperation")
            _stmtList.add("DELETE FROM PendingRepositorySession")
            _stmtList.add("DELETE FROM Badge")
            _stmtList.add("DELETE FROM StatementEntity")
            return _stmtList
        }

        override fun clearAllTables() {
            // Spreads the list into the vararg parameter of execSqlBatch, which runs all the
            // DELETE statements against this database.
            execSqlBatch(*makeClearAllTablesSql().toTypedArray())
        }

        override fun close() {
            // Shutdown goes through the helper, which owns the DataSource wiring; the lazily
            // created DAOs hold this database and are not closed separately.
            jdbcImplHelper.close()
        }
}
