/*
 * Runs a paged query that binds a since value, a limit and an offset in that order, and maps every
 * result row into a new DiscussionPost.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import com.ustadmobile.door.jdbc.ext.mapRows
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

suspend fun PreparedStatement.loadAllPostRows(since: Long, limit: Int, offset: Int): List<DiscussionPost> {
  this.setLong(1, since)
  this.setInt(2, limit)
  this.setInt(3, offset)
  return this.executeQueryAsyncKmp().useResults { _result ->
    _result.mapRows {
      // Fields are read by column name, so the query must select columns with exactly these names,
      // in any order.
      DiscussionPost().apply {
        postUid = _result.getLong("postUid")
        postReplyToPostUid = _result.getLong("postReplyToPostUid")
        postTitle = _result.getString("postTitle")
        postText = _result.getString("postText")
        postLastModified = _result.getLong("postLastModified")
        posterMemberUid = _result.getLong("posterMemberUid")
        isBanned = _result.getBooleanNullable("isBanned")
      }
    }
  }
}
