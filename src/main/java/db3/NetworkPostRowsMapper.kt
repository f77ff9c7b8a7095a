package db3

import com.ustadmobile.door.jdbc.ext.mapRows
import java.sql.ResultSet

object NetworkPostRowsMapper: (ResultSet) -> List<DiscussionPost> {
    override fun invoke(_result: ResultSet): List<DiscussionPost> {
        // Builds one DiscussionPost per row, each read from the shared cursor.
        return _result.mapRows {
            NetworkPostRowReader(_result).invoke(it)
        }
    }
}
