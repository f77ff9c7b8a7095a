/*
 * Runs a query without blocking for at most one ExampleEntity2 matching a nullable rewards number.
 * It maps the result through FindWithNullableIntAsyncMapper inside useResults.
 */
package db2

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.setIntNullable
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

class FindWithNullableIntAsyncStatement(
    private val rewardsNum: Int?,
) : suspend (PreparedStatement) -> ExampleEntity2? {
    override suspend fun invoke(_stmt: PreparedStatement): ExampleEntity2?  {
        // The same value fills placeholders 1 and 2, and both must be set even when rewardsNum is
        // null.
        _stmt.setIntNullable(1, this.rewardsNum)
        _stmt.setIntNullable(2, this.rewardsNum)
        val _queryResult = _stmt.executeQueryAsyncKmp()
        return _queryResult.useResults(FindWithNullableIntAsyncMapper)
    }
}
