/*
 * Describes the ExampleDb3 database as fixed data that replication code reads: its class, its
 * schema version, whether it has a read-only wrapper, its table names, and a map of entities that
 * replicate. Each replicated entity is keyed by an integer id. Its entry gives the table, the
 * receive view that incoming rows are written into, the primary key columns, the column that holds
 * the change time, the typed field list, and an INSTEAD OF INSERT trigger. That trigger copies a
 * row from the receive view into the real table. Every member returns a constant, so calls can
 * come in any order.
 */
package db3

import com.ustadmobile.door.ext.DoorDatabaseMetadata
import com.ustadmobile.door.annotation.ReplicateEntity
import com.ustadmobile.door.annotation.Trigger
import com.ustadmobile.door.replication.ReplicationEntityMetaData
import com.ustadmobile.door.replication.ReplicationFieldMetaData
import java.sql.Types
import kotlin.reflect.KClass

/**
 * Fills in the abstract metadata for ExampleDb3 with hard-coded values and holds no state beyond
 * the lazily built map and the table list.
 */
class ExampleDb3_DoorMetadata : DoorDatabaseMetadata<ExampleDb3>() {
    /**
     * Uses the fully qualified name, which is the same class as ExampleDb3 in this package.
     */
    override val dbClass: KClass<ExampleDb3>
        get() = db3.ExampleDb3::class

    /**
     * A fixed true, returned by a getter on every read rather than stored in a field.
     */
    override val hasReadOnlyWrapper: Boolean
        get() = true

    /**
     * The schema version is 1 on every read; any change to the tables, fields or triggers below
     * has to stay in step with this number.
     */
    override val version: Int
        get() = 1

    override val replicateEntities: Map<Int, ReplicationEntityMetaData> by lazy(LazyThreadSafetyMode.NONE){mapOf(
        542 to ReplicationEntityMetaData(542, "ExampleEntity3", "ExampleEntity3_ReceiveView", listOf("eeUid"), "lastUpdatedTime",
        listOf(
            ReplicationFieldMetaData("cardNumber", Types.INTEGER, false),
            ReplicationFieldMetaData("name", Types.LONGVARCHAR, true),
            ReplicationFieldMetaData("lastUpdatedTime", Types.BIGINT, false),
            ReplicationFieldMetaData("nullableNumber", Types.INTEGER, true),
            ReplicationFieldMetaData("eeUid", Types.BIGINT, false)), 1000, ReplicateEntity.RemoteInsertStrategy.INSERT_INTO_RECEIVE_VIEW,
        listOf(Trigger(conditionSql = "", conditionSqlPostgres = "", events = arrayOf(Trigger.Event.INSERT), postgreSqlStatements=arrayOf("INSERT INTO ExampleEntity3 (eeUid, cardNumber, name, lastUpdatedTime, nullableNumber) VALUES( NEW.eeUid, NEW.cardNumber, NEW.name, NEW.lastUpdatedTime, NEW.nullableNumber)  ON CONFLICT(eeUid)  DO UPDATE SET cardNumber = NEW.cardNumber, name = NEW.name, lastUpdatedTime = NEW.lastUpdatedTime, nullableNumber = NEW.nullableNumber ", ), sqlStatements=arrayOf("REPLACE INTO ExampleEntity3 (eeUid, cardNumber, name, lastUpdatedTime, nullableNumber) VALUES( NEW.eeUid, NEW.cardNumber, NEW.name, NEW.lastUpdatedTime, NEW.nullableNumber) ", ), name = "remote_insert3", on = Trigger.On.RECEIVEVIEW, order = Trigger.Order.INSTEAD_OF)
        )
)
,
        543 to ReplicationEntityMetaData(543, "DiscussionPost", "DiscussionPost_ReceiveView", listOf("postUid"), "postLastModified",
        listOf(
            ReplicationFieldMetaData("postReplyToPostUid", Types.BIGINT, false),
            ReplicationFieldMetaData("postTitle", Types.LONGVARCHAR, true),
            ReplicationFieldMetaData("postText", Types.LONGVARCHAR, true),
            ReplicationFieldMetaData("postLastModified", Types.BIGINT, false),
            ReplicationFieldMetaData("posterMemberUid", Types.BIGINT, false),
            ReplicationFieldMetaData("isBanned", Types.BOOLEAN, true),
            ReplicationFieldMetaData("postUid", Types.BIGINT, false)), 1000, ReplicateEntity.RemoteInsertStrategy.INSERT_INTO_RECEIVE_VIEW,
        listOf(Trigger(
conditionSql = """SELECT 
                   CAST(NEW.postLastModified AS BIGINT) >
                       COALESCE((SELECT DiscussionPost_Existing.postLastModified
                                   FROM DiscussionPost DiscussionPost_Existing
                                  WHERE DiscussionPost_Existing.postUid = NEW.postUid), 0)
                   """, conditionSqlPostgres = """SELECT 
                   CAST(NEW.postLastModified AS BIGINT) >
                       COALESCE((SELECT DiscussionPost_Existing.postLastModified
                                   FROM DiscussionPost DiscussionPost_Existing
                                  WHERE DiscussionPost_Existing.postUid = NEW.postUid), 0)
                   """, events = arrayOf(Trigger.Event.INSERT), postgreSqlStatements=arrayOf("INSERT INTO DiscussionPost (postUid, postReplyToPostUid, postTitle, postText, postLastModified, posterMemberUid, isBanned) VALUES( NEW.postUid, NEW.postReplyToPostUid, NEW.postTitle, NEW.postText, NEW.postLastModified, NEW.posterMemberUid, NEW.isBanned)  ON CONFLICT(postUid)  DO UPDATE SET postReplyToPostUid = NEW.postReplyToPostUid, postTitle = NEW.postTitle, postText = NEW.postText, postLastModified = NEW.postLastModified, posterMemberUid = NEW.posterMemberUid, isBanned = NEW.isBanned ", ), sqlStatements=arrayOf("REPLACE INTO DiscussionPost (postUid, postReplyToPostUid, postTitle, postText, postLastModified, posterMemberUid, isBanned) VALUES( NEW.postUid, NEW.postReplyToPostUid, NEW.postTitle, NEW.postText, NEW.postLastModified, NEW.posterMemberUid, NEW.isBanned) ", ), name = "discussion_post_remote_insert", on = Trigger.On.RECEIVEVIEW, order = Trigger.Order.INSTEAD_OF)
        )
)
,
        544 to ReplicationEntityMetaData(544, "Member", "Member_ReceiveView", listOf("memberUid"), "memberLastModified",
        listOf(
            ReplicationFieldMetaData("firstName", Types.LONGVARCHAR, true),
            ReplicationFieldMetaData("lastName", Types.LONGVARCHAR, true),
            ReplicationFieldMetaData("memberLastModified", Types.BIGINT, false),
            ReplicationFieldMetaData("memberUid", Types.BIGINT, false)), 1000, ReplicateEntity.RemoteInsertStrategy.INSERT_INTO_RECEIVE_VIEW,
        listOf(Trigger(conditionSql = "", conditionSqlPostgres = "", events = arrayOf(Trigger.Event.INSERT), postgreSqlStatements=arrayOf("INSERT INTO Member (memberUid, firstName, lastName, memberLastModified) VALUES( NEW.memberUid, NEW.firstName, NEW.lastName, NEW.memberLastModified)  ON CONFLICT(memberUid)  DO UPDATE SET firstName = NEW.firstName, lastName = NEW.lastName, memberLastModified = NEW.memberLastModified ", ), sqlStatements=arrayOf("REPLACE INTO Member (memberUid, firstName, lastName, memberLastModified) VALUES( NEW.memberUid, NEW.firstName, NEW.lastName, NEW.memberLastModified) ", ), name = "member_remote_insert", on = Trigger.On.RECEIVEVIEW, order = Trigger.Order.INSTEAD_OF))
)
,
        1702 to ReplicationEntityMetaData(1702, "Badge", "Badge_ReceiveView", listOf("badgeUid"), "badgeLastChangeTime",
        listOf(
            ReplicationFieldMetaData("badgeName", Types.LONGVARCHAR, true),
            ReplicationFieldMetaData("badgePoints", Types.INTEGER, false),
            ReplicationFieldMetaData("badgeLastChangeTime", Types.BIGINT, false),
            ReplicationFieldMetaData("badgeUid", Types.BIGINT, false)), 1000, ReplicateEntity.RemoteInsertStrategy.INSERT_INTO_RECEIVE_VIEW,
        listOf(Trigger(conditionSql = "", conditionSqlPostgres = "", events = arrayOf(Trigger.Event.INSERT), postgreSqlStatements=arrayOf("INSERT INTO Badge (badgeUid, badgeName, badgePoints, badgeLastChangeTime) VALUES( NEW.badgeUid, NEW.badgeName, NEW.badgePoints, NEW.badgeLastChangeTime)  ON CONFLICT(badgeUid)  DO UPDATE SET badgeName = NEW.badgeName, badgePoints = NEW.badgePoints, badgeLastChangeTime = NEW.badgeLastChangeTime ", ), sqlStatements=arrayOf("REPLACE INTO Badge (badgeUid, badgeName, badgePoints, badgeLastChangeTime) VALUES( NEW.badgeUid, NEW.badgeName, NEW.badgePoints, NEW.badgeLastChangeTime) ", ), name = "badge_remote_insert", on = Trigger.On.RECEIVEVIEW, order = Trigger.Order.INSTEAD_OF))
)
,
        12121 to ReplicationEntityMetaData(12121, "StatementEntity", "StatementEntity_ReceiveView", listOf("uidHi", "uidLo"), "lct",
        listOf(
            ReplicationFieldMetaData("uidHi", Types.BIGINT, false),
            ReplicationFieldMetaData("uidLo", Types.BIGINT, false),
            ReplicationFieldMetaData("lct", Types.BIGINT, false),
            ReplicationFieldMetaData("name", Types.LONGVARCHAR, true)), 1000, ReplicateEntity.RemoteInsertStrategy.INSERT_INTO_RECEIVE_VIEW,
        listOf(Trigger(
conditionSql = """SELECT 
                   CAST(NEW.lct AS BIGINT) >
                       COALESCE((SELECT StatementEntity_Existing.lct
                                   FROM StatementEntity StatementEntity_Existing
                                  WHERE StatementEntity_Existing.uidHi = NEW.uidHi AND StatementEntity_Existing.uidLo = NEW.uidLo), 0)
                   """, conditionSqlPostgres = """SELECT 
                   CAST(NEW.lct AS BIGINT) >
                       COALESCE((SELECT StatementEntity_Existing.lct
                                   FROM StatementEntity StatementEntity_Existing
                                  WHERE StatementEntity_Existing.uidHi = NEW.uidHi AND StatementEntity_Existing.uidLo = NEW.uidLo), 0)
                   """, events = arrayOf(Trigger.Event.INSERT), postgreSqlStatements=arrayOf("INSERT INTO StatementEntity (uidHi, uidLo, lct, name) VALUES( NEW.uidHi, NEW.uidLo, NEW.lct, NEW.name)  ON CONFLICT(uidHi, uidLo)  DO UPDATE SET lct = NEW.lct, name = NEW.name ", ), sqlStatements=arrayOf("REPLACE INTO StatementEntity (uidHi, uidLo, lct, name) VALUES( NEW.uidHi, NEW.uidLo, NEW.lct, NEW.name) ", ), name = "statement_remote_insert", on = Trigger.On.RECEIVEVIEW, order = Trigger.Order.INSTEAD_OF))
)
)}
    /**
     * Stored once when the object is built, unlike the getters above. It lists eight tables.
     * OutgoingReplication, ReplicationOperation and PendingRepositorySession have no entry in
     * replicateEntities, so code that needs every table must read this list rather than the map's
     * keys.
     */
    override val allTables: List<String> = listOf("ExampleEntity3", "DiscussionPost", "Member", "OutgoingReplication", "ReplicationOperation", "PendingRepositorySession", "Badge", "StatementEntity")
}
