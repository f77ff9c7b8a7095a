/*
 * Runs the prepared count query asynchronously and maps its first result row to one Int.
 */
package db2

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults

import java.sql.PreparedStatement

internal suspend fun countNumEntitiesAsync(_stmt:PreparedStatement):Int {
    return _stmt.executeQueryAsyncKmp().useResults(CountNumEntitiesAsyncResults)
}
