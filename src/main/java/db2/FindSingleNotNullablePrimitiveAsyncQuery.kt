/*
 * Suspending query for an Int: binds greaterThan to the first placeholder, executes through
 * executeQueryAsyncKmp and maps the result with the async primitive mapper.
 */
package db2

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

class FindSingleNotNullablePrimitiveAsyncQuery(private val greaterThan: Int): suspend (PreparedStatement) -> Int {
    override suspend fun invoke(_stmt: PreparedStatement): Int {
         _stmt.setInt(1, greaterThan)
         return _stmt.executeQueryAsyncKmp().useResults(FindSingleNotNullablePrimitiveAsyncResultSetMapper)
    }
}
