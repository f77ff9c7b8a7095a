/*
 * Binds a post uid and a node id as the first two query parameters, runs the query asynchronously,
 * and maps the resulting rows with RepliesForPostRowsMapper.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

internal class RepliesForPostLoader(
    private val postUid: Long,
    private val nodeId: Long,
): suspend (PreparedStatement) -> List<DiscussionPost> {
    override suspend fun invoke(
        _stmt: PreparedStatement,
    ): List<DiscussionPost> {
        _stmt.setLong(1, postUid)
        _stmt.setLong(2, nodeId)
        val _result = _stmt.executeQueryAsyncKmp()
        return _result.useResults(RepliesForPostRowsMapper)
    }
}
