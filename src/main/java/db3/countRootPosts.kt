package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

/**
 * Runs the given count statement and returns the count read from its result.
 */
suspend fun countRootPosts(_stmt: PreparedStatement): Int {
    // Only the first row is read, so the query should yield a single count row.
    return _stmt.executeQueryAsyncKmp().useResults {
            _result ->
        countRootPostRows(_result)
    }
}
