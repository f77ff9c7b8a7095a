/*
 * Turns each result row into a post, reading it through a PagingPostRowReader built on that result
 * set.
 */
package db3

import com.ustadmobile.door.jdbc.ext.mapRows
import java.sql.ResultSet

internal object PagingPostRowsMapper: (ResultSet) -> List<DiscussionPost> {
    override fun invoke(
        _result: ResultSet,
    ): List<DiscussionPost> = _result.mapRows(PagingPostRowReader(_result))
}
