/*
 * Binds the whole uid list as one BIGINT array parameter, runs the statement as a blocking call,
 * and maps its rows through QueryUsingArrayRows.
 */
package db2

import com.ustadmobile.door.ext.createArrayOrProxyArrayOf
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

public class QueryUsingArrayStatement(
    private val uidList: List<Long>,
) : (PreparedStatement) -> List<ExampleEntity2> {
    public override fun invoke(_stmt: PreparedStatement): List<ExampleEntity2> {
        // JDBC parameter indexes start at 1, so the array fills the first placeholder.
        var _pgSetArrayIndex = 1
        _stmt.setArray(_pgSetArrayIndex++,
                _stmt.connection.createArrayOrProxyArrayOf("BIGINT",
                uidList.toTypedArray()))
        return _stmt.executeQuery().useResults(QueryUsingArrayRows)
    }
}
