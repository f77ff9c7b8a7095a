/*
 * Binds a first name as the statement's first parameter, runs the query and maps each returned row
 * to a DiscussionPost.
 */
package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

suspend fun findByName(firstName: String?, stmt: PreparedStatement): List<DiscussionPost> {
    stmt.setString(1, firstName)
    val rs = stmt.executeQueryAsyncKmp()
    return rs.useResults(DiscussionPostListMapper)
}
