package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

/**
 * Binds the limit and offset parameters to the given statement, runs the query and maps each row
 * to a DiscussionPostAndNumReplies.
 */
suspend fun loadRootPostAndNumRepliesWithPagedParams(_stmt: PreparedStatement, _limit: Int,
        _offset: Int): List<DiscussionPostAndNumReplies> {
    // JDBC indexes are 1-based: index 1 takes the limit, index 2 the offset, matching placeholder
    // order.
    _stmt.setInt(1, _limit)
    _stmt.setInt(2, _offset)
    return _stmt.executeQueryAsyncKmp().useResults {
            _result ->
        mapRootPostAndNumRepliesRows(_result)
    }
}
