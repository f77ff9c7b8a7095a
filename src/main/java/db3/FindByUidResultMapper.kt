/*
 * Reads one DiscussionPost from the next result-set row through mapNextRow, with null supplied as
 * its first argument.
 */
package db3

import com.ustadmobile.door.jdbc.ext.mapNextRow
import java.sql.ResultSet

object FindByUidResultMapper : (ResultSet) -> DiscussionPost? {
    override fun invoke(_result: ResultSet): DiscussionPost? {
        return _result.mapNextRow(null, NullableDiscussionPostRowMapper(_result))
    }
}
