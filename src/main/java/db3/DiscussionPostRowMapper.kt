/*
 * Copies the seven post columns of the current row straight into a new DiscussionPost. It reads
 * from the ResultSet given at construction rather than from the invoke argument.
 */
package db3

import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import java.sql.ResultSet

class DiscussionPostRowMapper(private val _result: ResultSet) : (ResultSet) -> DiscussionPost {
    override fun invoke(it: ResultSet): DiscussionPost {
        //process entity types
        //DiscussionPost
        val _tmp_postUid = _result.getLong("postUid")
        
        val _tmp_postReplyToPostUid = _result.getLong("postReplyToPostUid")
        
        val _tmp_postTitle = _result.getString("postTitle")
        
        val _tmp_postText = _result.getString("postText")
        
        val _tmp_postLastModified = _result.getLong("postLastModified")
        
        val _tmp_posterMemberUid = _result.getLong("posterMemberUid")
        
        val _tmp_isBanned = _result.getBooleanNullable("isBanned")
        val _entity = DiscussionPost()
        _entity.postUid =  _tmp_postUid
        _entity.postReplyToPostUid =  _tmp_postReplyToPostUid
        _entity.postTitle = _tmp_postTitle
        _entity.postText = _tmp_postText
        _entity.postLastModified =  _tmp_postLastModified
        _entity.posterMemberUid =  _tmp_posterMemberUid
        _entity.isBanned = _tmp_isBanned
        return _entity
    }
}
