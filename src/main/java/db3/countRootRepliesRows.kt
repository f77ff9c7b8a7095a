package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.ResultSet

/**
 * Row mapper for a query that returns a single count( ) column; 0 when there is no row.
 */
fun countRootRepliesRows(_result: ResultSet): Int {
    with(_result) {
        // Reads the first column by position, independent of the column's alias.
        return mapNextRow(0){
            _result.getInt(1)
        }
    }
}

internal suspend fun countRootRepliesRows(
    stmt: java.sql.PreparedStatement
): Int {
    return stmt.executeQueryAsyncKmp().useResults {
        // With no result row this returns 0.
        it.mapNextRow(0) {
            it.getInt(1)
        }
    }
}
