/*
 * Binds the post uid to the first two parameters and the node id to the third, then reads a
 * boolean from the first row.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

suspend fun PreparedStatement.checkNodeHasPermission(postUid: Long, nodeId: Long): Boolean {
  this.setLong(1, postUid)
  this.setLong(2, postUid)
  this.setLong(3, nodeId)
  return this.executeQueryAsyncKmp().useResults { _result ->
    _result.mapNextRow(false) {
        _result.getBoolean(1)
    }
  }
}
