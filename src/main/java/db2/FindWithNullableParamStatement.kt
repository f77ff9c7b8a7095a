/*
 * Binds a nullable name to the first placeholder and runs the query synchronously. It collects
 * every returned row as ExampleEntity2 through FindWithNullableParamRowsMapper inside useResults.
 */
package db2

import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

class FindWithNullableParamStatement(
    private val name: String?,
) : (PreparedStatement) -> List<ExampleEntity2> {
    override fun invoke(_stmt: PreparedStatement): List<ExampleEntity2> {
        _stmt.setString(1, this.name)
        val _queryResult = _stmt.executeQuery()
        return _queryResult.useResults(FindWithNullableParamRowsMapper)
    }
}
