/*
 * Declares, as fixed data, what the Door runtime needs to know about the GarriBex database: the
 * table names, the two replicated entities keyed by entity id, the database class, the read-only
 * wrapper flag and the schema version. Each replicated entry links a table to its receive view,
 * primary key column, version column and typed column list. It also attaches an INSTEAD OF INSERT
 * trigger on that receive view, which writes the incoming row into the real table. The runtime
 * reads these values through the overridden properties; only replicateEntities does any work, and
 * it builds its map once, on first read.
 */
package garribex

import com.ustadmobile.door.ext.DoorDatabaseMetadata
import com.ustadmobile.door.annotation.ReplicateEntity
import com.ustadmobile.door.annotation.Trigger
import com.ustadmobile.door.replication.ReplicationEntityMetaData
import com.ustadmobile.door.replication.ReplicationFieldMetaData
import java.sql.Types
import kotlin.reflect.KClass

/**
 * Describes GarriBex to the Door runtime: its tables, which entities replicate and how, its class and
 * schema version.
 */
class GarriBex_DoorMetadata: DoorDatabaseMetadata<GarriBex>() {
    /**
     * Every table of GarriBex; only RepEntity and RepEntityWithAttachment also appear in
     * replicateEntities below.
     */
    override val allTables: List<String> =
        listOf("RepEntity", "DoorNode", "RepEntityWithAttachment", "SyncNode", "CompositePkEntity", "OutgoingReplication")

    /**
     * With LazyThreadSafetyMode.NONE the lazy delegate uses no lock. The map is built on the first
     * read and cached after that. If two threads make that first read at the same moment, each may
     * build the map itself. Building it only constructs values.
     */
    override val replicateEntities: Map<Int, ReplicationEntityMetaData> by lazy (LazyThreadSafetyMode.NONE){
        // Each key matches its entry's entityId (500 and 50), so a lookup by id returns the entry
        // with the same id. An insert into a receive view never lands in the view. The trigger
        // runs instead and issues REPLACE INTO on the base table with the NEW values. For example,
        // if a row with rePrimaryKey 7 arrives and RepEntity already has key 7, the old row is
        // replaced, so there is no primary key conflict. The ON CONFLICT text sits inside a SQL
        // comment, so a plain SQL engine skips it. The Postgres and default statement arrays hold
        // identical text.
        mapOf(
            500 to ReplicationEntityMetaData(
            entityId = 500,
            tableName = "RepEntity",
            receiveViewName = "RepEntity_ReceiveView",
            pkFields = listOf("rePrimaryKey"),
            versionColName = "reLastChangeTime",
            fields = listOf(ReplicationFieldMetaData(fieldName = "reLastChangedBy",fieldSqlType = Types.BIGINT,isEntityId = false),
            ReplicationFieldMetaData(fieldName = "reLastChangeTime",fieldSqlType = Types.BIGINT,isEntityId = false),
            ReplicationFieldMetaData(fieldName = "reNumField",fieldSqlType = Types.INTEGER,isEntityId = false),
            ReplicationFieldMetaData(fieldName = "reString",fieldSqlType = Types.LONGVARCHAR,isEntityId = true),
            ReplicationFieldMetaData(fieldName = "reBoolean",fieldSqlType = Types.BOOLEAN,isEntityId = false),
            ReplicationFieldMetaData(fieldName = "rePrimaryKey",fieldSqlType = Types.BIGINT,isEntityId = false)),
            sourcesLimit = 1000,
             remoteInsertStrategy = ReplicateEntity.RemoteInsertStrategy.INSERT_INTO_RECEIVE_VIEW,
             triggers = listOf(
                Trigger(
        conditionSql = "",
        conditionSqlPostgres = "",
        events = arrayOf(Trigger.Event.INSERT),
        name = "repent_remote_insert",
        on = Trigger.On.RECEIVEVIEW,
        order = Trigger.Order.INSTEAD_OF,
        postgreSqlStatements = arrayOf("""REPLACE INTO RepEntity(rePrimaryKey, reLastChangedBy, reLastChangeTime, reNumField, reString, reBoolean)
                       VALUES (NEW.rePrimaryKey, NEW.reLastChangedBy, NEW.reLastChangeTime, NEW.reNumField, NEW.reString, NEW.reBoolean)
                /*psql ON CONFLICT(rePrimaryKey) DO UPDATE
                   SET reLastChangedBy = EXCLUDED.reLastChangedBy,
                       reLastChangeTime = EXCLUDED.reLastChangeTime,
                       reNumField = EXCLUDED.reNumField,
                       reBoolean = EXCLUDED.reBoolean,
                       reString = EXCLUDED.reString
                       */
                       
            """),
            sqlStatements = arrayOf("""REPLACE INTO RepEntity(rePrimaryKey, reLastChangedBy, reLastChangeTime, reNumField, reString, reBoolean)
                       VALUES (NEW.rePrimaryKey, NEW.reLastChangedBy, NEW.reLastChangeTime, NEW.reNumField, NEW.reString, NEW.reBoolean)
                /*psql ON CONFLICT(rePrimaryKey) DO UPDATE
                   SET reLastChangedBy = EXCLUDED.reLastChangedBy,
                       reLastChangeTime = EXCLUDED.reLastChangeTime,
                       reNumField = EXCLUDED.reNumField,
                       reBoolean = EXCLUDED.reBoolean,
                       reString = EXCLUDED.reString
                       */
                       
            """),
    ))
        ),
    50 to ReplicationEntityMetaData(
            entityId = 50,
            tableName = "RepEntityWithAttachment",
            receiveViewName = "RepEntityWithAttachment_ReceiveView",
            pkFields = listOf("waUid"),
            versionColName = "waVersionId",
            fields = listOf(ReplicationFieldMetaData(fieldName = "waVersionId",fieldSqlType = Types.BIGINT,isEntityId = false),
            ReplicationFieldMetaData(fieldName = "waAttachmentUri",fieldSqlType = Types.LONGVARCHAR,isEntityId = true),
            ReplicationFieldMetaData(fieldName = "waMd5",fieldSqlType = Types.LONGVARCHAR,isEntityId = true),
            ReplicationFieldMetaData(fieldName = "waSize",fieldSqlType = Types.INTEGER,isEntityId = false),
            ReplicationFieldMetaData(fieldName = "waUid",fieldSqlType = Types.BIGINT,isEntityId = false)),
            sourcesLimit = 1000,
             remoteInsertStrategy = ReplicateEntity.RemoteInsertStrategy.INSERT_INTO_RECEIVE_VIEW,
             triggers = listOf(
                Trigger(
        conditionSql = "",
        conditionSqlPostgres = "",
        events = arrayOf(Trigger.Event.INSERT),
        name = "repentwithattachment_remote_insert",
        on = Trigger.On.RECEIVEVIEW,
        order = Trigger.Order.INSTEAD_OF,
        postgreSqlStatements = arrayOf("""REPLACE INTO RepEntityWithAttachment(waUid, waVersionId, waAttachmentUri, waMd5, waSize)
                       VALUES (NEW.waUid, NEW.waVersionId, NEW.waAttachmentUri, NEW.waMd5, NEW.waSize)
                /*psql ON CONFLICT(waUid) DO UPDATE
                   SET waUid = EXCLUDED.waUid,
                       waVersionId = EXCLUDED.waVersionId,
                       waAttachmentUri = EXCLUDED.waAttachmentUri,
                       waMd5 = EXCLUDED.waMd5,
                       waSize = EXCLUDED.waSize
                       */
            """),
            sqlStatements = arrayOf("""REPLACE INTO RepEntityWithAttachment(waUid, waVersionId, waAttachmentUri, waMd5, waSize)
                       VALUES (NEW.waUid, NEW.waVersionId, NEW.waAttachmentUri, NEW.waMd5, NEW.waSize)
                /*psql ON CONFLICT(waUid) DO UPDATE
                   SET waUid = EXCLUDED.waUid,
                       waVersionId = EXCLUDED.waVersionId,
                       waAttachmentUri = EXCLUDED.waAttachmentUri,
                       waMd5 = EXCLUDED.waMd5,
                       waSize = EXCLUDED.waSize
                       */
            """),
    ))
        ),
    )
    }


    /**
     * Lets the runtime match this metadata to the GarriBex database class.
     */
    override val dbClass: KClass<GarriBex>
        get() = GarriBex::class

    /**
     * Tells the runtime that GarriBex has a read-only wrapper.
     */
    override val hasReadOnlyWrapper: Boolean
        get() = true

    /**
     * Schema version; GarriBex_DoorWrapper.dbVersion also returns 1, so the two must change together.
     */
    override val version: Int
        get() = 1
}
