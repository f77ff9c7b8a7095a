/*
 * Binds a single post uid as the only query parameter, runs the query asynchronously, and maps
 * each row into a post paired with its poster member.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

internal class RepliesWithPosterMemberLoader(
    private val postUid: Long,
): suspend (PreparedStatement) -> List<DiscussionPostAndPosterMember> {
    override suspend fun invoke(
        _stmt: PreparedStatement,
    ): List<DiscussionPostAndPosterMember> {
        _stmt.setLong(1, postUid)
        val _result = _stmt.executeQueryAsyncKmp()
        return _result.useResults(RepliesWithPosterMemberRowsMapper)
    }
}
