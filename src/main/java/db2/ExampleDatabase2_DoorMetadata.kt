/*
 * Describes ExampleDatabase2 to the Door runtime: its class, schema version 2, its eight table
 * names and the entities it replicates. Every value is fixed, so each instance reports the same
 * data.
 */
package db2

import com.ustadmobile.door.ext.DoorDatabaseMetadata
import com.ustadmobile.door.replication.ReplicationEntityMetaData
import kotlin.LazyThreadSafetyMode
import kotlin.reflect.KClass

class ExampleDatabase2_DoorMetadata : DoorDatabaseMetadata<ExampleDatabase2>() {

    override val dbClass: KClass<ExampleDatabase2>
        get() = ExampleDatabase2::class

    override val hasReadOnlyWrapper: Boolean
        get() = false

    override val version: Int
        get() = 2

    override val allTables: List<String> =
        listOf("ExampleEntity2", "ExampleLinkEntity", "ExampleEntityPkInt", "SyncNode", "ExampleSyncableEntity", "OtherSyncableEntity", "AccessGrant", "DoorNode")

    /**
     * Built on first read with no locking; the list is empty, so the map has no entries and no
     * entity id maps to replication metadata.
     */
    override val replicateEntities: Map<Int, ReplicationEntityMetaData> by lazy(LazyThreadSafetyMode.NONE) {
        listOf<Pair<Int, ReplicationEntityMetaData>>(

        ).associate { it }
    }

}
