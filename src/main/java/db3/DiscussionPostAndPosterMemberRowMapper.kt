/*
 * Turns the current result-set row into a DiscussionPostAndPosterMember. The post and the poster
 * member are each built only when at least one of their columns is non-null. Columns are read from
 * the ResultSet given at construction, not from the invoke argument. A counter per entity tracks
 * SQL NULLs by calling wasNull after each read.
 */
package db3

import com.ustadmobile.door.jdbc.ext.getBooleanNullable
import java.sql.ResultSet

class DiscussionPostAndPosterMemberRowMapper(private val _result: ResultSet) : (ResultSet) -> DiscussionPostAndPosterMember {
    override fun invoke(it: ResultSet): DiscussionPostAndPosterMember {
        var _tmp_DiscussionPost_nullCount = 0
        //process entity types
        //DiscussionPost
        val _tmp_postUid = _result.getLong("postUid")
        // wasNull must follow each getter at once, because JDBC reports only on the last column
        // read and getLong returns 0 for NULL.
        if(_result.wasNull())
            _tmp_DiscussionPost_nullCount++
        
        val _tmp_postReplyToPostUid = _result.getLong("postReplyToPostUid")
        if(_result.wasNull())
            _tmp_DiscussionPost_nullCount++
        
        val _tmp_postTitle = _result.getString("postTitle")
        if(_result.wasNull())
            _tmp_DiscussionPost_nullCount++
        
        val _tmp_postText = _result.getString("postText")
        if(_result.wasNull())
            _tmp_DiscussionPost_nullCount++
        
        val _tmp_postLastModified = _result.getLong("postLastModified")
        if(_result.wasNull())
            _tmp_DiscussionPost_nullCount++
        
        val _tmp_posterMemberUid = _result.getLong("posterMemberUid")
        if(_result.wasNull())
            _tmp_DiscussionPost_nullCount++
        
        val _tmp_isBanned = _result.getBooleanNullable("isBanned")
        if(_result.wasNull())
            _tmp_DiscussionPost_nullCount++
        
        val _tmp_DiscussionPost_isAllNull = _tmp_DiscussionPost_nullCount == 7
        var _tmp_Member_nullCount = 0
        //Member
        val _tmp_memberUid = _result.getLong("memberUid")
        if(_result.wasNull())
            _tmp_Member_nullCount++
        
        val _tmp_firstName = _result.getString("firstName")
        if(_result.wasNull())
            _tmp_Member_nullCount++
        
        val _tmp_lastName = _result.getString("lastName")
        if(_result.wasNull())
            _tmp_Member_nullCount++
        
        val _tmp_memberLastModified = _result.getLong("memberLastModified")
        if(_result.wasNull())
            _tmp_Member_nullCount++
        
        val _tmp_Member_isAllNull = _tmp_Member_nullCount == 4
        // Any nested entity not assigned below keeps whatever value the
        // DiscussionPostAndPosterMember constructor gives it.
        val _entity = DiscussionPostAndPosterMember()
        if (!_tmp_DiscussionPost_isAllNull) {
            val _discussionPost1 = DiscussionPost()
            _discussionPost1.postUid =  _tmp_postUid
            _discussionPost1.postReplyToPostUid =  _tmp_postReplyToPostUid
            _discussionPost1.postTitle = _tmp_postTitle
            _discussionPost1.postText = _tmp_postText
            _discussionPost1.postLastModified =  _tmp_postLastModified
            _discussionPost1.posterMemberUid =  _tmp_posterMemberUid
            _discussionPost1.isBanned = _tmp_isBanned
            _entity.discussionPost = _discussionPost1
        }
        if (!_tmp_Member_isAllNull) {
            val _member1 = Member()
            _member1.memberUid =  _tmp_memberUid
            _member1.firstName = _tmp_firstName
            _member1.lastName = _tmp_lastName
            _member1.memberLastModified =  _tmp_memberLastModified
            _entity.posterMember = _member1
        }
        return _entity
    }
}
