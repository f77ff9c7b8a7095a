/*
 * Runs the prepared statement with minNumber bound and returns the first row's first column as an
 * Int.
 */
package db2

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

suspend fun countRewardNumberQuery(
    _stmt: PreparedStatement,
    minNumber: Int,
): Int {
    // JDBC parameter indexes start at 1, so this fills the first placeholder.
    _stmt.setInt(1, minNumber)
    return _stmt.executeQueryAsyncKmp().useResults { _result ->
        // 0 when the query returns no row
        _result.mapNextRow(0) {
            _result.getInt(1)
        }
    }
}
