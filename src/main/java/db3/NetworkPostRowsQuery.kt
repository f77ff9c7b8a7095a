package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

suspend fun loadNetworkPostRows(
    _stmt: PreparedStatement,
    since: Long,
    _limit: Int,
    _offset: Int
): List<DiscussionPost> {
    // Bind order must match the placeholders: since, then limit, then offset.
    _stmt.setLong(1, since)
    _stmt.setInt(2, _limit)
    _stmt.setInt(3, _offset)
    return _stmt.executeQueryAsyncKmp().useResults(NetworkPostRowsMapper)
}
