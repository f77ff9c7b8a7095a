// Stand-in for the database runtime this project imports (not served by any registry here): the clock
// and the cache that checks a node's id and auth.
package com.ustadmobile.door.util

import com.ustadmobile.door.PreparedStatementConfig
import com.ustadmobile.door.ext.prepareAndUseStatementAsync
import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapRows
import com.ustadmobile.door.jdbc.ext.useResults
import com.ustadmobile.door.room.RoomDatabase
import java.util.concurrent.ConcurrentHashMap

fun systemTimeInMillis(): Long = System.currentTimeMillis()

/**
 * Checks a node id and its auth against the DoorNode table. A node never seen before is registered
 * with the auth it gives; a known node must give the auth it was registered with.
 */
class NodeIdAuthCache(val db: RoomDatabase) {

    private val authByNodeId = ConcurrentHashMap<Long, String>()

    suspend fun verify(nodeId: Long, auth: String): Boolean {
        authByNodeId[nodeId]?.also { return it == auth }
        val storedAuth = db.prepareAndUseStatementAsync(PreparedStatementConfig(
            "SELECT auth FROM DoorNode WHERE nodeId = ?", readOnly = true)) { stmt ->
            stmt.setLong(1, nodeId)
            stmt.executeQueryAsyncKmp().useResults { result -> result.mapRows { it.getString(1) ?: "" } }
        }.firstOrNull()
        if(storedAuth == null) {
            db.prepareAndUseStatementAsync("INSERT INTO DoorNode (auth, nodeId, rel) VALUES (?, ?, ?)") { stmt ->
                stmt.setString(1, auth)
                stmt.setLong(2, nodeId)
                stmt.setInt(3, 2)
                stmt.executeUpdate()
            }
        }
        val knownAuth = storedAuth ?: auth
        authByNodeId[nodeId] = knownAuth
        return knownAuth == auth
    }
}
