/*
 * Implements VanillaDatabase over a JDBC DataSource, delegating connection handling, invalidation
 * tracking and closing to a RoomDatabaseJdbcImplHelper built in init. The helper and its
 * InvalidationTracker both get the table list from the generated database metadata.
 * createAllTables chooses DDL by the helper's dbType, so the helper must exist before it is
 * called. The DAO and the primary key manager are created lazily, on first use.
 */
package dbonly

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

class VanillaDatabase_JdbcImpl(
    override val doorJdbcSourceDatabase: RoomDatabase?,
    override val dataSource: DataSource,
    dbUrl: String,
    override val dbName: String,
    override val jdbcQueryTimeout: Int,
    jdbcDbType: Int,
    logger: DoorLogger
): VanillaDatabase(), DoorDatabaseJdbc, RoomJdbcImpl {

    override val dbVersion: Int
        get() = 1

    override val jdbcImplHelper: RoomDatabaseJdbcImplHelper

    override fun close() {
        jdbcImplHelper.close()
    }

    /**
     * Only the database that is its own root builds a new cache. Any other instance reuses the
     * cache of the database returned by getRootDatabase, so they all share it.
     */
    override val realNodeIdAuthCache: NodeIdAuthCache by lazy {
        if(this == this.getRootDatabase()) {
            NodeIdAuthCache(this)
        }else {
            this.getRootDatabase().getNodeIdAuthCache()
        }
    }

    override val invalidationTracker: InvalidationTracker
        get() = jdbcImplHelper.invalidationTracker

    /**
     * jdbcImplHelper has no initializer, so it must be assigned here. close, invalidationTracker
     * and createAllTables all read it.
     */
    init {
        val tableNameList = this::class.doorDatabaseMetadata().allTables.toTypedArray()

        jdbcImplHelper = RoomDatabaseJdbcImplHelper(
            dataSource,
            this,
            dbUrl,
            dbName,
            logger,
            this::class.doorDatabaseMetadata().allTables,
            InvalidationTracker(*tableNameList),
            jdbcDbType
        )
    }

    override fun clearAllTables() {
        // The list is spread into varargs so every DELETE runs in one batch.
        execSqlBatch(*makeClearAllTablesSql().toTypedArray())
    }

    override val realPrimaryKeyManager: DoorPrimaryKeyManager by lazy {
        DoorPrimaryKeyManager(VanillaDatabase::class.doorDatabaseMetadata().replicateEntities.keys)
    }

    fun makeClearAllTablesSql(): List<String> {
        val sqlList = ArrayList<String>()
        sqlList.add("DELETE FROM VanillaEntity")

        return sqlList
    }

    /**
     * Returns the statements without running them. An empty list results for any dbType other than
     * the two handled.
     */
    override fun createAllTables(): List<String> {
        val statementList = mutableLinkedListOf<String>()

        // Any database type other than PostgreSQL or SQLite gets no statements
        when(jdbcImplHelper.dbType) {
            DoorDbType.POSTGRES -> {
                statementList.add("CREATE TABLE IF NOT EXISTS _doorwayinfo (dbVersion int primary key, dbHash varchar(255))")
                // The version row is 1, which matches dbVersion.
                statementList.add("INSERT INTO _doorwayinfo VALUES (1, '')")

                // BIGSERIAL here and AUTOINCREMENT in the SQLite branch both let the database
                // generate vanillaUid.
                statementList.add("CREATE TABLE IF NOT EXISTS VanillaEntity (  vanillaNum  INTEGER  NOT NULL , vanillaStr  TEXT , vanillaUid  BIGSERIAL  PRIMARY KEY  NOT NULL )")
                

            }
            DoorDbType.SQLITE -> {
                statementList.add("CREATE TABLE IF NOT EXISTS _doorwayinfo (dbVersion int primary key, dbHash varchar(255))")
                statementList.add("INSERT INTO _doorwayinfo VALUES (1, '')")

                statementList.add("CREATE TABLE IF NOT EXISTS VanillaEntity (  vanillaNum  INTEGER  NOT NULL , vanillaStr  TEXT , vanillaUid  INTEGER  PRIMARY KEY  AUTOINCREMENT  NOT NULL )")
                

            }
        }

        return statementList
    }

    /**
     * Lazy, so each database instance creates one VanillaDao_JdbcImpl, and vanillaDao always
     * returns that same object.
     */
    val _VanillaDao: VanillaDao_JdbcImpl by lazy  {
        VanillaDao_JdbcImpl(this)
    }

    override val vanillaDao: VanillaDao
        get() = _VanillaDao


}
