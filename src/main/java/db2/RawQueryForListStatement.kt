/*
 * Wraps a DoorQuery as a callable on a prepared statement. It binds the query's arguments, runs
 * the query as a blocking call, and converts the rows through RawQueryForListRows.
 */
package db2

import com.ustadmobile.door.DoorQuery
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

public class RawQueryForListStatement(
    private val query: DoorQuery,
    private val dao: ExampleDao2_JdbcImpl,
) : (PreparedStatement) -> List<ExampleEntity2> {
    public override fun invoke(_stmt: PreparedStatement): List<ExampleEntity2> {
        // The arguments are bound before executeQuery runs, using the DAO's database.
        query.bindToPreparedStmt(_stmt, dao._db)
        return _stmt.executeQuery().useResults(RawQueryForListRows)
    }
}
