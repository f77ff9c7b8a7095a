/*
 * Binds greaterThan to a prepared statement, runs it through the suspending executeQueryAsyncKmp
 * and maps the results to one ExampleEntity2.
 */
package db2

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

class FindSingleNotNullableEntityAsyncQuery(private val greaterThan: Int): suspend (PreparedStatement) -> ExampleEntity2 {
    override suspend fun invoke(_stmt: PreparedStatement): ExampleEntity2 {
         // Fills the first ? placeholder, since JDBC indexes parameters from 1.
         _stmt.setInt(1, greaterThan)
         return _stmt.executeQueryAsyncKmp().useResults(FindSingleNotNullableEntityAsyncResultSetMapper)
    }
}
