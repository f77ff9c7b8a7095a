/*
 * Runs the given prepared statement as a suspending query and turns its rows into ExampleEntity2
 * objects through AllAsFlowRows.
 */
package db2

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

@Suppress("ClassName", "RedundantVisibilityModifier")
public suspend fun allAsFlowQuery(_stmt: PreparedStatement): List<ExampleEntity2> =
        _stmt.executeQueryAsyncKmp().useResults(AllAsFlowRows)
