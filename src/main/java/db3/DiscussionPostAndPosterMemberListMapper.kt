/*
 * Maps each row of a result set into a list of post-and-member pairs, using one row mapper over
 * that same result set.
 */
package db3

import com.ustadmobile.door.jdbc.ext.mapRows
import java.sql.ResultSet

object DiscussionPostAndPosterMemberListMapper : (ResultSet) -> List<DiscussionPostAndPosterMember> {
    override fun invoke(_result: ResultSet): List<DiscussionPostAndPosterMember> {
        return _result.mapRows(DiscussionPostAndPosterMemberRowMapper(_result))
    }
}
