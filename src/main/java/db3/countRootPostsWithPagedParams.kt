/*
 * Runs the prepared count query asynchronously and passes its results through useResults to
 * RootPostsWithPagedParamsCountMapper, returning an Int.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults

import java.sql.PreparedStatement

public suspend fun
    countRootPostsWithPagedParams(_stmt: PreparedStatement):
    Int = _stmt.executeQueryAsyncKmp().useResults(RootPostsWithPagedParamsCountMapper)
