// Stand-in for the database runtime this project imports (not served by any registry here): the node
// event manager a wrapper holds. Plain stand-in: it keeps what it is given and delivers no events.
package com.ustadmobile.door.nodeevent

import com.ustadmobile.door.log.DoorLogger
import com.ustadmobile.door.message.DoorMessageCallback
import com.ustadmobile.door.room.RoomDatabase

abstract class NodeEventManagerCommon<T : RoomDatabase>(val db: RoomDatabase)

class NodeEventManagerJvm<T : RoomDatabase>(
    db: RoomDatabase,
    val messageCallback: DoorMessageCallback<T>,
    val logger: DoorLogger,
    val dbName: String,
) : NodeEventManagerCommon<T>(db)
