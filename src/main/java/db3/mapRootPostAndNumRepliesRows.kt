package db3

import com.ustadmobile.door.jdbc.ext.mapRows
import java.sql.ResultSet

/**
 * Row mapper that scans the ResultSet and builds a DiscussionPostAndNumReplies for every row.
 */
fun mapRootPostAndNumRepliesRows(_result: ResultSet): List<DiscussionPostAndNumReplies> {
    with(_result) {
        // The reader uses the cursor's current row and must not move the cursor.
        return mapRows {
            readRootPostAndNumReplies(_result)
        }
    }
}
