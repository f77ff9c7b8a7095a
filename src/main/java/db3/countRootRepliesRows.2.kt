package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults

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
