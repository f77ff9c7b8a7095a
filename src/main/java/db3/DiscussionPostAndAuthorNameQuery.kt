/*
 * Binds the post id to the statement's first parameter, runs it asynchronously, and returns one
 * mapped row or null.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

suspend fun discussionPostAndAuthorNameQuery(stmt: PreparedStatement,
        postId: Long): DiscussionPostAndAuthorName? {
    stmt.setLong(1, postId)
    return stmt.executeQueryAsyncKmp().useResults(DiscussionPostAndAuthorNameResultsReader::invoke)
}
