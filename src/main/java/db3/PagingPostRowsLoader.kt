/*
 * Binds a since value, page size and offset to a prepared statement, runs it asynchronously, and
 * maps the rows to posts via PagingPostRowsMapper.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

internal class PagingPostRowsLoader(
    private val since: Long,
    private val limit: Int,
    private val offset: Int,
): suspend (PreparedStatement) -> List<DiscussionPost> {
    override suspend fun invoke(
        _stmt: PreparedStatement,
    ): List<DiscussionPost> {
        // Indexes match the SQL placeholder order.
        _stmt.setLong(1, since)
        _stmt.setInt(2, limit)
        _stmt.setInt(3, offset)
        val _result = _stmt.executeQueryAsyncKmp()
        return _result.useResults(PagingPostRowsMapper)
    }
}
