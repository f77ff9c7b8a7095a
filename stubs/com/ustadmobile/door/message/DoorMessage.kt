// Stand-in for the database runtime this project imports (not served by any registry here): the
// message that carries replicated entities between nodes, and the callback a wrapper holds.
package com.ustadmobile.door.message

import com.ustadmobile.door.replication.DoorReplicationEntity
import kotlinx.serialization.Serializable

@Serializable
data class DoorMessage(
    val what: Int,
    val fromNode: Long,
    val toNode: Long,
    val entities: List<DoorReplicationEntity>,
)

/**
 * Held by a wrapper's node event manager; no events are delivered (a plain stand-in).
 */
open class DoorMessageCallback<T : Any>
