/*
 * Builds the DiscussionPost insert SQL for the current database type and binds an entity's fields
 * to its seven placeholders. The column list in makeSql and the parameter order in
 * bindPreparedStmtToEntity must stay aligned, since each placeholder is filled by position.
 */
package db3

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.EntityInsertionAdapter
import com.ustadmobile.door.jdbc.ext.setBooleanNullable
import com.ustadmobile.door.room.RoomDatabase
import java.sql.PreparedStatement

class InsertAdapterDiscussionPostAbort constructor(database: RoomDatabase) : EntityInsertionAdapter<DiscussionPost>(database) {
  override fun makeSql(returnsId: Boolean): String {
    // Only SQLite and PostgreSQL are supported; any other throws. returnsId only changes the PostgreSQL
    // statement, adding RETURNING postUid.
    return when(dbType) {
      DoorDbType.SQLITE -> "INSERT INTO DiscussionPost (postUid, postReplyToPostUid, postTitle, postText, postLastModified, posterMemberUid, isBanned) VALUES(?, ?, ?, ?, ?, ?, ?)"
      // PostgreSQL: a zero uid falls back to the sequence
      DoorDbType.POSTGRES -> "INSERT INTO DiscussionPost (postUid, postReplyToPostUid, postTitle, postText, postLastModified, posterMemberUid, isBanned) VALUES(COALESCE(?,nextval('DiscussionPost_postUid_seq')), ?, ?, ?, ?, ?, ?)" + (if(returnsId) """ RETURNING postUid""" else "")
      else -> throw IllegalArgumentException("Unsupported db type")
    }
  }

  override fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: DiscussionPost) {
    // A zero postUid binds null, so on PostgreSQL COALESCE takes the next sequence value; any
    // other uid is inserted as given.
    if(entity.postUid == 0L) { stmt.setObject(1, null) } else {stmt.setLong(1, entity.postUid)}
    stmt.setLong(2, entity.postReplyToPostUid)
    stmt.setString(3, entity.postTitle)
    stmt.setString(4, entity.postText)
    stmt.setLong(5, entity.postLastModified)
    stmt.setLong(6, entity.posterMemberUid)
    // isBanned uses the nullable helper, while every other column uses a plain setter.
    stmt.setBooleanNullable(7, entity.isBanned)
  }

}
