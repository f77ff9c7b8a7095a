// Stand-in for the database runtime this project imports (not served by any registry here): the node
// entity of the DoorNode table.
package com.ustadmobile.door.entities

class DoorNode(
    var auth: String? = null,
    var nodeId: Long = 0L,
    var rel: Int = 2,
)
