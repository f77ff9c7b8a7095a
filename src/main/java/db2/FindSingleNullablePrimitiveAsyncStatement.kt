/*
 * Binds greaterThan to the first placeholder and runs the query without blocking through
 * executeQueryAsyncKmp. It then gives the result set to useResults with
 * FindSingleNullablePrimitiveAsyncMapper, which reads a single nullable Long.
 */
package db2

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

class FindSingleNullablePrimitiveAsyncStatement(
    private val greaterThan: Long,
) : suspend (PreparedStatement) -> Long? {
    override suspend fun invoke(_stmt: PreparedStatement): Long?  {
        // The parameter must be bound before the query runs.
        _stmt.setLong(1, this.greaterThan)
        val _queryResult = _stmt.executeQueryAsyncKmp()
        return _queryResult.useResults(FindSingleNullablePrimitiveAsyncMapper)
    }
}
