package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

/**
 * Binds the limit and offset parameters to the given statement, runs the query and maps each row
 * to a DiscussionPostAndNumReplies.
 */
suspend fun loadRootPostAndNumReplies(_stmt: PreparedStatement, _limit: Int, _offset: Int):
        List<DiscussionPostAndNumReplies> {
    // Index 1 is the limit and index 2 the offset; the query's placeholders must follow that
    // order.
    _stmt.setInt(1, _limit)
    _stmt.setInt(2, _offset)
    return _stmt.executeQueryAsyncKmp().useResults {
            _result ->
        mapRootPostAndNumRepliesRows(_result)
    }
}
