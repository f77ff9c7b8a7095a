/*
 * Builds the JDBC-backed GarriBex database by wiring a RoomDatabaseJdbcImplHelper over the given
 * DataSource and exposing DAO implementations, schema SQL and clear SQL. The helper is created in
 * init from this class's Door metadata table list, and the invalidation tracker, database type and
 * close all delegate to it. The DAOs, node auth cache and primary key manager are built lazily on
 * first access and reused afterwards. createAllTables only returns SQL strings and does not run
 * them itself.
 */
package garribex

import com.ustadmobile.door.DoorDatabaseJdbc
import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.DoorPrimaryKeyManager
import com.ustadmobile.door.ext.doorDatabaseMetadata
import com.ustadmobile.door.ext.execSqlBatch
import com.ustadmobile.door.ext.getNodeIdAuthCache
import com.ustadmobile.door.ext.getRootDatabase
import com.ustadmobile.door.ext.mutableLinkedListOf
import com.ustadmobile.door.log.DoorLogger
import com.ustadmobile.door.room.InvalidationTracker
import com.ustadmobile.door.room.RoomDatabase
import com.ustadmobile.door.room.RoomDatabaseJdbcImplHelper
import com.ustadmobile.door.room.RoomJdbcImpl
import com.ustadmobile.door.util.NodeIdAuthCache
import javax.sql.DataSource

/**
 * dataSource, dbName and jdbcQueryTimeout are kept as overriding properties, while dbUrl,
 * jdbcDbType and logger are only handed to the helper during init.
 */
class GarriBex_JdbcImpl(
    override val doorJdbcSourceDatabase: RoomDatabase?,
    override val dataSource: DataSource,
    dbUrl: String,
    override val dbName: String,
    
        override val jdbcQueryTimeout: Int,
        jdbcDbType: Int,
    logger: DoorLogger
) : GarriBex(),DoorDatabaseJdbc, RoomJdbcImpl{

    override val jdbcImplHelper : RoomDatabaseJdbcImplHelper

    init {
        // The invalidation tracker gets the same allTables list as the helper, so both cover the
        // same set of tables.
        jdbcImplHelper = RoomDatabaseJdbcImplHelper(dataSource, this, dbUrl, dbName, logger,
                this::class.doorDatabaseMetadata().allTables,
                InvalidationTracker(*this::class.doorDatabaseMetadata().allTables.toTypedArray()), jdbcDbType,
        )
    }

    
    /**
     * Fixed at 1, the same value createAllTables writes as the dbVersion row of _doorwayinfo.
     */
    override val dbVersion: Int
        get() = 1
    
    
            /**
             * Only the root database creates its own cache; any other instance takes the root's
             * cache, so all instances under one root share it.
             */
            override val realNodeIdAuthCache : NodeIdAuthCache by lazy {
                if(this == getRootDatabase()) {
                    NodeIdAuthCache(this)
                }else {
                    getRootDatabase().getNodeIdAuthCache()
                }
            }
    
/**
 * Reads the replicateEntities keys from GarriBex's metadata rather than this::class, so the
 * manager is given only the replicated entities.
 */
override val realPrimaryKeyManager: DoorPrimaryKeyManager by lazy {
            DoorPrimaryKeyManager(GarriBex::class.doorDatabaseMetadata().replicateEntities.keys)
        }
/**
 * Each DAO is constructed once, on first access, with this database passed in; the overriding DAO
 * getters below return these instances.
 */
val _RepDao: RepDao_JdbcImpl by lazy {
            RepDao_JdbcImpl(this)
        }
val _CompositePkDao: CompositePkDao_JdbcImpl by lazy {
            CompositePkDao_JdbcImpl(this)
        }
val _RepWithAttachmentDao: RepWithAttachmentDao_JdbcImpl by lazy {
            RepWithAttachmentDao_JdbcImpl(this)
        }

    /**
     * This is the tracker created in init over all tables, held by the helper.
     */
    override val invalidationTracker: InvalidationTracker
        get() = jdbcImplHelper.invalidationTracker

    override val repDao: RepDao
        get() = _RepDao

    override val compositePkDao: CompositePkDao
        get() = _CompositePkDao

    override val repWithAttachmentDao: RepWithAttachmentDao
        get() = _RepWithAttachmentDao


    /**
     * Statements are ordered with the _doorwayinfo table and its version row first, then one
     * CREATE TABLE IF NOT EXISTS per entity.
     */
    override fun createAllTables(): List<String>  {
        val _stmtList = mutableLinkedListOf<String>()
        // Any type other than SQLite or PostgreSQL returns an empty list, so no tables are created.
        when(jdbcImplHelper.dbType) {
            DoorDbType.SQLITE -> {
                _stmtList.add("CREATE TABLE IF NOT EXISTS _doorwayinfo (dbVersion int primary key, dbHash varchar(255))")
        _stmtList.add("INSERT INTO _doorwayinfo VALUES (1, '')")
            _stmtList.add("CREATE TABLE IF NOT EXISTS RepEntity (  reLastChangedBy  INTEGER  NOT NULL , reLastChangeTime  INTEGER  NOT NULL  DEFAULT 0 , reNumField  INTEGER  NOT NULL , reString  TEXT , reBoolean  INTEGER  NOT NULL , rePrimaryKey  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
        _stmtList.add("CREATE TABLE IF NOT EXISTS DoorNode (  auth  TEXT , nodeId  INTEGER  NOT NULL , rel  INTEGER  NOT NULL  DEFAULT 2 , PRIMARY KEY (nodeId) )")
        _stmtList.add("CREATE TABLE IF NOT EXISTS RepEntityWithAttachment (  waVersionId  INTEGER  NOT NULL , waAttachmentUri  TEXT , waMd5  TEXT , waSize  INTEGER  NOT NULL , waUid  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
        _stmtList.add("CREATE TABLE IF NOT EXISTS SyncNode (  nodeClientId  INTEGER  NOT NULL , PRIMARY KEY (nodeClientId) )")
        _stmtList.add("CREATE TABLE IF NOT EXISTS CompositePkEntity (  code1  INTEGER  NOT NULL , code2  INTEGER  NOT NULL , name  TEXT , PRIMARY KEY (code1, code2) )")
        _stmtList.add("CREATE TABLE IF NOT EXISTS OutgoingReplication (  destNodeId  INTEGER  NOT NULL , orPk1  INTEGER  NOT NULL , orPk2  INTEGER  NOT NULL  DEFAULT 0 , orPk3  INTEGER  NOT NULL  DEFAULT 0 , orPk4  INTEGER  NOT NULL  DEFAULT 0 , orTableId  INTEGER  NOT NULL , orUid  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
            }

            // Same six entity tables as the SQLite branch, with BIGINT, BOOL and BIGSERIAL keys in
            // place of SQLite's INTEGER and AUTOINCREMENT; reNumField, waSize, rel and orTableId
            // stay INTEGER.
            DoorDbType.POSTGRES -> {
                _stmtList.add("CREATE TABLE IF NOT EXISTS _doorwayinfo (dbVersion int primary key, dbHash varchar(255))")
        _stmtList.add("INSERT INTO _doorwayinfo VALUES (1, '')")
            _stmtList.add("CREATE TABLE IF NOT EXISTS RepEntity (  reLastChangedBy  BIGINT  NOT NULL , reLastChangeTime  BIGINT  NOT NULL  DEFAULT 0 , reNumField  INTEGER  NOT NULL , reString  TEXT , reBoolean  BOOL  NOT NULL , rePrimaryKey  BIGSERIAL  PRIMARY KEY  NOT NULL )")
        _stmtList.add("CREATE TABLE IF NOT EXISTS DoorNode (  auth  TEXT , nodeId  BIGINT  NOT NULL , rel  INTEGER  NOT NULL  DEFAULT 2 , PRIMARY KEY (nodeId) )")
        _stmtList.add("CREATE TABLE IF NOT EXISTS RepEntityWithAttachment (  waVersionId  BIGINT  NOT NULL , waAttachmentUri  TEXT , waMd5  TEXT , waSize  INTEGER  NOT NULL , waUid  BIGSERIAL  PRIMARY KEY  NOT NULL )")
        _stmtList.add("CREATE TABLE IF NOT EXISTS SyncNode (  nodeClientId  BIGINT  NOT NULL , PRIMARY KEY (nodeClientId) )")
        _stmtList.add("CREATE TABLE IF NOT EXISTS CompositePkEntity (  code1  BIGINT  NOT NULL , code2  BIGINT  NOT NULL , name  TEXT , PRIMARY KEY (code1, code2) )")
        _stmtList.add("CREATE TABLE IF NOT EXISTS OutgoingReplication (  destNodeId  BIGINT  NOT NULL , orPk1  BIGINT  NOT NULL , orPk2  BIGINT  NOT NULL  DEFAULT 0 , orPk3  BIGINT  NOT NULL  DEFAULT 0 , orPk4  BIGINT  NOT NULL  DEFAULT 0 , orTableId  INTEGER  NOT NULL , orUid  BIGSERIAL  PRIMARY KEY  NOT NULL )")
            }

            else -> {

            }
        }
        return _stmtList
    }

    /**
     * Deletes rows from each entity table but leaves _doorwayinfo alone, so the version row
     * survives a clear.
     */
    fun makeClearAllTablesSql(): List<String> {
        val _stmtList = mutableListOf<String>()
        _stmtList.add("DELETE FROM RepEntity")
        _stmtList.add("DELETE FROM DoorNode")
        _stmtList.add("DELETE FROM RepEntityWithAttachment")
        _stmtList.add("DELETE FROM SyncNode")
        _stmtList.add("DELETE FROM CompositePkEntity")
        _stmtList.add("DELETE FROM OutgoingReplication")
        return _stmtList
    }

    override fun clearAllTables() {
        // The list is spread into execSqlBatch's vararg so all six deletes run as one batch.
        execSqlBatch(*makeClearAllTablesSql().toTypedArray())
    }

    /**
     * The helper holds the DataSource-based state, so closing is delegated entirely to it.
     */
    override fun close() {
        jdbcImplHelper.close()
    }

}
