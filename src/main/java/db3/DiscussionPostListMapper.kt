/*
 * Maps each result-set row to a DiscussionPost and returns the posts as a list.
 */
package db3

import com.ustadmobile.door.jdbc.ext.mapRows
import java.sql.ResultSet

object DiscussionPostListMapper : (ResultSet) -> List<DiscussionPost> {
    override fun invoke(_result: ResultSet): List<DiscussionPost> {
        return _result.mapRows(DiscussionPostRowMapper(_result))
    }
}
