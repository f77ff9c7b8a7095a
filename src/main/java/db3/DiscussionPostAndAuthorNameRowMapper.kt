/*
 * Builds a DiscussionPostAndAuthorName from the current result row, always setting the author
 * names and attaching a DiscussionPost only if some post column is non-null.
 */
package db3

import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import java.sql.ResultSet

@Suppress("PropertyName")
class DiscussionPostAndAuthorNameRowMapper(private val resultSet: ResultSet): (ResultSet) -> DiscussionPostAndAuthorName?{
    override fun invoke(row: ResultSet): DiscussionPostAndAuthorName? {
        val col_0_firstName = resultSet.getString("firstName")
        val col_1_lastName = resultSet.getString("lastName")

        val col_2_nullTestVal = resultSet.getLong("postUid")
        // wasNull reports on the most recent get call, so each check must directly follow its
        // getLong; moving a read in between would test the wrong column.
        val col_2_postUid = if(resultSet.wasNull()) {
            null
        }else{
            col_2_nullTestVal
        }
        val col_3_nullTestVal = resultSet.getLong("postReplyToPostUid")
        val col_3_postReplyToPostUid = if(resultSet.wasNull()) {
            null
        }else{
            col_3_nullTestVal
        }
        val col_4_postTitle = resultSet.getString("postTitle")
        val col_5_postText = resultSet.getString("postText")
        val col_6_nullTestVal = resultSet.getLong("postLastModified")
        val col_6_postLastModified = if(resultSet.wasNull()) {
            null
        }else{
            col_6_nullTestVal
        }
        val col_7_nullTestVal = resultSet.getLong("posterMemberUid")
        val col_7_posterMemberUid = if(resultSet.wasNull()) {
            null
        }else{
            col_7_nullTestVal
        }
        val col_8_isBanned = resultSet.getBooleanNullable("isBanned")
        // Example: postUid 5 with every other post column NULL gives false, so a post is built;
        // with all seven columns NULL, discussionPost stays null.
        val isAllNull = col_2_postUid == null && col_3_postReplyToPostUid == null && col_4_postTitle  == null &&
                col_5_postText == null && col_6_postLastModified == null && col_7_posterMemberUid == null &&
                col_8_isBanned == null
        return DiscussionPostAndAuthorName().apply {
            this.firstName = col_0_firstName
            this.lastName = col_1_lastName

            this.discussionPost = if(!isAllNull) {
                // The nullable copies serve only the test above; the post receives the raw getLong
                // values, which JDBC gives as 0 for a SQL NULL.
                DiscussionPost().also { obj ->
                    obj.postUid = col_2_nullTestVal
                    obj.postReplyToPostUid = col_3_nullTestVal
                    obj.postTitle = col_4_postTitle
                    obj.postText = col_5_postText
                    obj.postLastModified = col_6_nullTestVal
                    obj.posterMemberUid = col_7_nullTestVal
                    obj.isBanned = col_8_isBanned
                }
            }else {
                null
            }
        }

    }
}
