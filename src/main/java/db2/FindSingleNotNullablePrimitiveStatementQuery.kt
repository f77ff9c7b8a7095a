/*
 * Binds greaterThan to the first placeholder, runs the statement with blocking executeQuery and
 * maps the result to an Int through the primitive result-set mapper.
 */
package db2

import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

class FindSingleNotNullablePrimitiveStatementQuery(private val greaterThan: Int): (PreparedStatement) -> Int {
    override fun invoke(_stmt: PreparedStatement): Int {
         _stmt.setInt(1, greaterThan)
         return _stmt.executeQuery().useResults(FindSingleNotNullablePrimitiveResultSetMapper)
    }
}
