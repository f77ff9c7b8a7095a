/*
 * Describes VanillaDatabase through fixed values: its class, schema version 1, a single table
 * VanillaEntity, and no replicated entities.
 */
package dbonly

import com.ustadmobile.door.ext.DoorDatabaseMetadata
import com.ustadmobile.door.replication.ReplicationEntityMetaData
import kotlin.reflect.KClass

class VanillaDatabase_DoorMetadata : DoorDatabaseMetadata<VanillaDatabase>() {

    override val dbClass: KClass<VanillaDatabase>
        get() = VanillaDatabase::class

    /**
     * Fixed at false, so no read-only wrapper is reported for this database.
     */
    override val hasReadOnlyWrapper: Boolean
        get() = false

    /**
     * Must match VanillaDatabase_JdbcImpl.dbVersion.
     */
    override val version: Int
        get() = 1

    override val allTables: List<String> = listOf("VanillaEntity")

    /**
     * VanillaDatabase replicates no entity.
     */
    override val replicateEntities: Map<Int, ReplicationEntityMetaData> = emptyMap()
}
