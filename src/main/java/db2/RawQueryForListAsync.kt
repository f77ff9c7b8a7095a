/*
 * Suspending form of RawQueryForListStatement. It binds the DoorQuery's arguments using the DAO's
 * database, awaits the query, then maps the rows through RawQueryForListAsyncRows.
 */
package db2

import com.ustadmobile.door.DoorQuery
import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

@Suppress("ClassName", "RedundantVisibilityModifier")
public suspend fun rawQueryForListAsync(
    _stmt: PreparedStatement,
    query: DoorQuery,
    dao: ExampleDao2_JdbcImpl,
): List<ExampleEntity2> {query.bindToPreparedStmt(_stmt, dao._db)
    return _stmt.executeQueryAsyncKmp().useResults(RawQueryForListAsyncRows)
}
