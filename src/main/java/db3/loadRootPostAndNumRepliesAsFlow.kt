/*
 * Runs the prepared statement asynchronously and lets useResults give its result set to
 * RootPostAndNumRepliesAsFlowRowsMapper, returning the mapped list.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults

import java.sql.PreparedStatement

public suspend fun
    loadRootPostAndNumRepliesAsFlow(_stmt: PreparedStatement):
    List<DiscussionPostAndNumReplies> =
    _stmt.executeQueryAsyncKmp().useResults(RootPostAndNumRepliesAsFlowRowsMapper)
