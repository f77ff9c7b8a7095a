/*
 * Implements ExampleDatabase2 on top of a JDBC DataSource. The constructor gives the data source,
 * URL, name, logger, type and the metadata's table list to a RoomDatabaseJdbcImplHelper, which
 * then owns the invalidation tracker, the database type and closing. Each DAO accessor returns a
 * lazily built JDBC DAO that is handed this database, so a DAO is created on first call and reused
 * afterwards. createAllTables chooses DDL by the helper's dbType, and clearAllTables runs one
 * DELETE per table as a single batch, while the node auth cache and primary key manager are also
 * built on first use.
 */
package db2

import com.ustadmobile.door.DoorDatabaseJdbc
import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.DoorPrimaryKeyManager
import com.ustadmobile.door.ext.doorDatabaseMetadata
import com.ustadmobile.door.ext.execSqlBatch
import com.ustadmobile.door.ext.getRootDatabase
import com.ustadmobile.door.ext.getNodeIdAuthCache
import com.ustadmobile.door.ext.mutableLinkedListOf
import com.ustadmobile.door.log.DoorLogger
import com.ustadmobile.door.room.InvalidationTracker
import com.ustadmobile.door.room.RoomDatabase
import com.ustadmobile.door.room.RoomDatabaseJdbcImplHelper
import com.ustadmobile.door.room.RoomJdbcImpl
import com.ustadmobile.door.util.NodeIdAuthCache

import javax.sql.DataSource

/**
 * jdbcDbType and logger are not kept as fields: they go only to the helper, and createAllTables
 * later reads the type back through jdbcImplHelper.dbType.
 */
class ExampleDatabase2_JdbcImpl(
    override val doorJdbcSourceDatabase: RoomDatabase?,
    override val dataSource: DataSource,
    dbUrl: String,
    override val dbName: String,
    override val jdbcQueryTimeout: Int,
    jdbcDbType: Int,
    logger: DoorLogger
) : ExampleDatabase2(), DoorDatabaseJdbc, RoomJdbcImpl {
    
    /**
     * Kept equal to the version number that createAllTables inserts into _doorwayinfo, so both
     * must change together.
     */
    override val dbVersion: Int
        get() = 2
    
    /**
     * Assigned once in init; invalidationTracker, createAllTables and close all read it, so it
     * must exist before any of them run.
     */
    override val jdbcImplHelper: RoomDatabaseJdbcImplHelper
    
    init {
        // The table list is read from metadata twice, once as the helper's table list and once
        // spread into the InvalidationTracker vararg, so the helper and the tracker cover the same
        // tables.
        jdbcImplHelper = RoomDatabaseJdbcImplHelper(dataSource, this, dbUrl, dbName, logger,
            this::class.doorDatabaseMetadata().allTables,
            InvalidationTracker(*this::class.doorDatabaseMetadata().allTables.toTypedArray()),
            jdbcDbType)
    }

    
/**
 * Built on first access: the root database makes its own cache, and any other database reuses the
 * root's, so all databases over one root share a single cache.
 */
override val realNodeIdAuthCache: NodeIdAuthCache
      by lazy {
          // Uses ==, so the root test goes through equals rather than identity.
          if(this == this.getRootDatabase()) {
              NodeIdAuthCache(this)
          }else {
              getRootDatabase().getNodeIdAuthCache()
          }
      }

/**
 * Keyed on the replicateEntities keys of ExampleDatabase2's metadata, taken from the base class
 * rather than this::class as in init.
 */
override val realPrimaryKeyManager: DoorPrimaryKeyManager
      by lazy {
          DoorPrimaryKeyManager(ExampleDatabase2::class.doorDatabaseMetadata().replicateEntities.keys)
      }
    
    /**
     * Kotlin's default lazy is synchronized, so each DAO here is built at most once per database
     * instance, always with this database passed in.
     */
    val _ExampleSyncableDao: ExampleSyncableDao_JdbcImpl by lazy {
        ExampleSyncableDao_JdbcImpl(this)
    }
    
    val _ExampleDao2: ExampleDao2_JdbcImpl by lazy {
        ExampleDao2_JdbcImpl(this)
    }
    
    val _ExampleLinkEntityDao: ExampleLinkEntityDao_JdbcImpl by lazy {
        ExampleLinkEntityDao_JdbcImpl(this)
    }
    
    val _ExampleDaoWithInterface: ExampleDaoWithInterface_JdbcImpl by lazy {
        ExampleDaoWithInterface_JdbcImpl(this)
    }
    
    val _ExampleEntityPkIntDao: ExampleEntityPkIntDao_JdbcImpl by lazy {
        ExampleEntityPkIntDao_JdbcImpl(this)
    }
    
    val _AccessGrantDao: AccessGrantDao_JdbcImpl by lazy {
        AccessGrantDao_JdbcImpl(this)
    }
    /**
     * A getter, not a stored field, so it always returns the helper's current tracker.
     */
    override val invalidationTracker: InvalidationTracker get() = jdbcImplHelper.invalidationTracker
    
    /**
     * Only SQLite and PostgreSQL have statements; any other value gives an empty list. SQLite uses
     * INTEGER with AUTOINCREMENT keys, while PostgreSQL uses BIGINT, BOOL and SERIAL/BIGSERIAL, so any
     * column change must be made in both branches.
     */
    override fun createAllTables(): List<String> {
        val _stmtList = mutableLinkedListOf<String>()
        when(jdbcImplHelper.dbType) {
            DoorDbType.SQLITE -> {
                _stmtList.add("CREATE TABLE IF NOT EXISTS _doorwayinfo (dbVersion int primary key, dbHash varchar(255))")
                // The table statements use IF NOT EXISTS but this insert and the CREATE INDEX
                // lines do not, so the list only runs cleanly on a database that lacks these
                // objects and this row.
                _stmtList.add("INSERT INTO _doorwayinfo VALUES (2, '')")
                _stmtList.add("CREATE TABLE IF NOT EXISTS ExampleEntity2 (  name  TEXT , someNumber  INTEGER  NOT NULL , checked  INTEGER  NOT NULL , rewardsCardNumber  INTEGER , uid  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
                // Each index follows the CREATE TABLE it refers to; moving it earlier would fail
                // because the table would not exist yet.
                _stmtList.add("CREATE INDEX name_checked_idx ON ExampleEntity2 (name, checked)")
                _stmtList.add("CREATE TABLE IF NOT EXISTS ExampleLinkEntity (  eeUid  INTEGER  PRIMARY KEY  NOT NULL , fkValue  INTEGER  NOT NULL )")
                _stmtList.add("CREATE TABLE IF NOT EXISTS ExampleEntityPkInt (  str  TEXT , pk  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
                _stmtList.add("CREATE TABLE IF NOT EXISTS SyncNode (  nodeClientId  INTEGER  NOT NULL , PRIMARY KEY (nodeClientId) )")
                _stmtList.add("CREATE TABLE IF NOT EXISTS ExampleSyncableEntity (  esLcsn  INTEGER  NOT NULL , esMcsn  INTEGER  NOT NULL , esLcb  INTEGER  NOT NULL , esNumber  INTEGER  NOT NULL , esName  TEXT , publik  INTEGER  NOT NULL , esUid  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
                _stmtList.add("CREATE INDEX index_ExampleSyncableEntity_esNumber_esName ON ExampleSyncableEntity (esNumber, esName)")
                _stmtList.add("CREATE TABLE IF NOT EXISTS OtherSyncableEntity (  osLcb  INTEGER  NOT NULL , osMcsn  INTEGER  NOT NULL , osLcsn  INTEGER  NOT NULL , otherFk  INTEGER  NOT NULL , otherNum  INTEGER  NOT NULL , otherStr  TEXT , osUid  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
                _stmtList.add("CREATE INDEX index_other_fk_to_num ON OtherSyncableEntity (otherFk, otherNum)")
                _stmtList.add("CREATE TABLE IF NOT EXISTS AccessGrant (  aLcsn  INTEGER  NOT NULL , aPcsn  INTEGER  NOT NULL , aLcb  INTEGER  NOT NULL , deviceId  INTEGER  NOT NULL , tableId  INTEGER  NOT NULL , entityUid  INTEGER  NOT NULL , accessId  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
                // rel gets the value 2 when an insert leaves it out; the Postgres branch has the
                // same default.
                _stmtList.add("CREATE TABLE IF NOT EXISTS DoorNode (  auth  TEXT , nodeId  INTEGER  NOT NULL , rel  INTEGER  NOT NULL  DEFAULT 2 , PRIMARY KEY (nodeId) )")
            }
                
            DoorDbType.POSTGRES -> {
                _stmtList.add("CREATE TABLE IF NOT EXISTS _doorwayinfo (dbVersion int primary key, dbHash varchar(255))")
                _stmtList.add("INSERT INTO _doorwayinfo VALUES (2, '')")
                // Column types differ by name as well as keyword: someNumber is INTEGER in SQLite
                // but BIGINT here, checked becomes BOOL, while rewardsCardNumber stays INTEGER in
                // both.
                _stmtList.add("CREATE TABLE IF NOT EXISTS ExampleEntity2 (  name  TEXT , someNumber  BIGINT  NOT NULL , checked  BOOL  NOT NULL , rewardsCardNumber  INTEGER , uid  BIGSERIAL  PRIMARY KEY  NOT NULL )")
                _stmtList.add("CREATE INDEX name_checked_idx ON ExampleEntity2 (name, checked)")
                _stmtList.add("CREATE TABLE IF NOT EXISTS ExampleLinkEntity (  eeUid  BIGINT  PRIMARY KEY  NOT NULL , fkValue  BIGINT  NOT NULL )")
                // This key is SERIAL, a 32-bit type, unlike the BIGSERIAL keys of the other
                // tables.
                _stmtList.add("CREATE TABLE IF NOT EXISTS ExampleEntityPkInt (  str  TEXT , pk  SERIAL  PRIMARY KEY  NOT NULL )")
                _stmtList.add("CREATE TABLE IF NOT EXISTS SyncNode (  nodeClientId  BIGINT  NOT NULL , PRIMARY KEY (nodeClientId) )")
                _stmtList.add("CREATE TABLE IF NOT EXISTS ExampleSyncableEntity (  esLcsn  INTEGER  NOT NULL , esMcsn  INTEGER  NOT NULL , esLcb  INTEGER  NOT NULL , esNumber  INTEGER  NOT NULL , esName  TEXT , publik  BOOL  NOT NULL , esUid  BIGSERIAL  PRIMARY KEY  NOT NULL )")
                _stmtList.add("CREATE INDEX index_ExampleSyncableEntity_esNumber_esName ON ExampleSyncableEntity (esNumber, esName)")
                _stmtList.add("CREATE TABLE IF NOT EXISTS OtherSyncableEntity (  osLcb  INTEGER  NOT NULL , osMcsn  INTEGER  NOT NULL , osLcsn  INTEGER  NOT NULL , otherFk  INTEGER  NOT NULL , otherNum  INTEGER  NOT NULL , otherStr  TEXT , osUid  BIGSERIAL  PRIMARY KEY  NOT NULL )")
                _stmtList.add("CREATE INDEX index_other_fk_to_num ON OtherSyncableEntity (otherFk, otherNum)")
                _stmtList.add("CREATE TABLE IF NOT EXISTS AccessGrant (  aLcsn  INTEGER  NOT NULL , aPcsn  INTEGER  NOT NULL , aLcb  INTEGER  NOT NULL , deviceId  INTEGER  NOT NULL , tableId  INTEGER  NOT NULL , entityUid  BIGINT  NOT NULL , accessId  BIGSERIAL  PRIMARY KEY  NOT NULL )")
                _stmtList.add("CREATE TABLE IF NOT EXISTS DoorNode (  auth  TEXT , nodeId  BIGINT  NOT NULL , rel  INTEGER  NOT NULL  DEFAULT 2 , PRIMARY KEY (nodeId) )")
            }
                
        }
        // The list order is the execution order: the version table and its row first, then each
        // table followed by its indexes.
        return _stmtList
    }
    
    /**
     * Holds one DELETE per table, in the same order as createAllTables; _doorwayinfo is not
     * cleared, so its version row remains after a clear.
     */
    fun makeClearAllTablesSql(): List<String> {
        val _stmtList = mutableListOf<String>()
        _stmtList.add("DELETE FROM ExampleEntity2")
        _stmtList.add("DELETE FROM ExampleLinkEntity")
        _stmtList.add("DELETE FROM ExampleEntityPkInt")
        _stmtList.add("DELETE FROM SyncNode")
        _stmtList.add("DELETE FROM ExampleSyncableEntity")
        _stmtList.add("DELETE FROM OtherSyncableEntity")
        _stmtList.add("DELETE FROM AccessGrant")
        _stmtList.add("DELETE FROM DoorNode")
        return _stmtList
    }
    
    override fun clearAllTables() {
        // The statements are spread into execSqlBatch's vararg and run as one batch rather than
        // one call per statement.
        execSqlBatch(*makeClearAllTablesSql().toTypedArray())
    }
    
    /**
     * Returns the lazy field, so the first call builds ExampleSyncableDao_JdbcImpl and later calls
     * get the same object.
     */
    override fun exampleSyncableDao(): ExampleSyncableDao {
        return _ExampleSyncableDao
    }
    
    override fun exampleDao2(): ExampleDao2 {
        return _ExampleDao2
    }
    
    override fun exampleLinkedEntityDao(): ExampleLinkEntityDao {
        return _ExampleLinkEntityDao
    }
    
    /**
     * The method name is spelled as declared in ExampleDatabase2; renaming it here alone would
     * break the override.
     */
    override fun examlpeDaoWithInterface(): ExampleDaoWithInterface {
        return _ExampleDaoWithInterface
    }
    
    override fun exampleEntityPkIntDao(): ExampleEntityPkIntDao {
        return _ExampleEntityPkIntDao
    }
    
    override fun accessGrantDao(): AccessGrantDao {
        return _AccessGrantDao
    }
    /**
     * Only the helper is closed; the DAOs hold no resources of their own here and keep a reference
     * to this database.
     */
    override fun close() {
        jdbcImplHelper.close()
    }
}
