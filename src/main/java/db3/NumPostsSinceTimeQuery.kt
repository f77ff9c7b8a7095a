/*
 * Binds since as the first parameter, runs the query asynchronously, and returns the Int read from
 * the result.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

suspend fun numPostsSinceTimeQuery(stmt: PreparedStatement, since: Long): Int {
    stmt.setLong(1, since)
    return stmt.executeQueryAsyncKmp().useResults(NumPostsSinceTimeResultsReader::invoke)
}
