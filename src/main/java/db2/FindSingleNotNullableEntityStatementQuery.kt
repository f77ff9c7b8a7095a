/*
 * Binds greaterThan as the first statement parameter, runs the statement with blocking
 * executeQuery and maps the result to one ExampleEntity2.
 */
package db2

import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

class FindSingleNotNullableEntityStatementQuery(private val greaterThan: Int): (PreparedStatement) -> ExampleEntity2 {
    override fun invoke(_stmt: PreparedStatement): ExampleEntity2 {
         _stmt.setInt(1, greaterThan)
         return _stmt.executeQuery().useResults(FindSingleNotNullableEntityResultSetMapper)
    }
}
