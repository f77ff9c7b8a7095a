package db3

import com.ustadmobile.door.jdbc.ext.mapRows
import java.sql.ResultSet

internal object ReplyPostsResultMapper : (ResultSet) -> List<DiscussionPost>{
override fun invoke(resultSet: ResultSet): List<DiscussionPost> {
    // One post per row; an empty result set gives an empty list.
    return resultSet.mapRows(
        ReplyPostsRowMapper(resultSet),
    )
}
}
