/*
 * Binds one since value and returns the integer in the first column of the first result row.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

suspend fun PreparedStatement.countAllPostRows(since: Long): Int {
  this.setLong(1, since)
  return this.executeQueryAsyncKmp().useResults { _result ->
    _result.mapNextRow(0) {
        _result.getInt(1)
    }
  }
}
