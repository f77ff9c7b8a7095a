/*
 * Runs Member inserts and reads over JDBC on SQLite or PostgreSQL. Inserts go through one
 * insertion adapter, whose SQL text is chosen by database type and whose binding lets the database
 * assign the key when memberUid is 0. The three lookup queries each prepare a read-only statement,
 * bind parameters in placeholder order and map only the first result row, giving null when there
 * is none. checkMemberNodeHasPermission leaves binding and execution to checkNodeHasPermission.
 */
package db3

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.EntityInsertionAdapter
import com.ustadmobile.door.PreparedStatementConfig
import com.ustadmobile.door.ext.prepareAndUseStatementAsync
import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import com.ustadmobile.door.room.RoomDatabase
import java.sql.PreparedStatement

/**
 * JDBC implementation of MemberDao. Member rows are read by column name into a new Member.
 */
class MemberDao_JdbcImpl(
    val _db: RoomDatabase
): MemberDao() {

    /**
     * Any database type other than SQLite or PostgreSQL makes makeSql throw
     * IllegalArgumentException, so no insert can run on it.
     */
    val _insertAdapterMember_abort: EntityInsertionAdapter<Member> = object: EntityInsertionAdapter<Member>(_db) {
        override fun makeSql(returnsId: Boolean): String {
            return when(dbType){
                // The SQLite form never appends a RETURNING clause, whatever returnsId is.
                DoorDbType.SQLITE -> "INSERT INTO Member (memberUid, firstName, lastName, memberLastModified) VALUES(?, ?, ?, ?)"
                // PostgreSQL: a null uid takes the next value of the sequence
                DoorDbType.POSTGRES -> "INSERT INTO Member (memberUid, firstName, lastName, memberLastModified) VALUES(COALESCE(?,nextval('Member_memberUid_seq')), ?, ?, ?)" + (if(returnsId) " RETURNING memberUid" else "")
                else -> throw IllegalArgumentException("Unsupported db type")
            }
        }

        override fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: Member) {
            // A uid of 0 is bound as SQL NULL, so the database assigns the key.
            if(entity.memberUid == 0L) {
                stmt.setObject(1, null)
            }else {
                stmt.setLong(1, entity.memberUid)
            }
            stmt.setString(2, entity.firstName)
            stmt.setString(3, entity.lastName)
            // Positions 2 to 4 follow the column order in the INSERT text, so reordering either
            // side shifts values into the wrong columns.
            stmt.setLong(4, entity.memberLastModified)
        }
    }

    /**
     * Returns whatever id insertAndReturnIdAsync reports; unlike the wrapper, this path neither
     * draws a key from the key manager nor stamps memberLastModified.
     */
    override suspend fun insertAsync(member: Member): Long {
        return _insertAdapterMember_abort.insertAndReturnIdAsync(member)
    }

    /**
     * Binds memberUid to the single placeholder; an unknown uid gives null.
     */
    override suspend fun findByUid(memberUid: Long): Member? {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT Member.*\n" +
                "          FROM Member\n" +
                "         WHERE Member.memberUid = ? \n" +
                "    ",readOnly=true)) { _stmt ->
            _stmt.setLong(1, memberUid)
            _stmt.executeQueryAsyncKmp().useResults { _result ->
                _result.mapNextRow(null) {
                    // Columns are read by name, so the column order of SELECT Member.* does not
                    // matter, and getLong turns a NULL memberLastModified into 0.
                    Member().apply {
                        this.memberUid = _result.getLong("memberUid")
                        this.firstName = _result.getString("firstName")
                        this.lastName = _result.getString("lastName")
                        this.memberLastModified = _result.getLong("memberLastModified")
                    }
                }
            }
        }
    }

    override suspend fun checkMemberNodeHasPermission(postUid: Long, nodeId: Long): Boolean {
        // postUid is bound at the first two placeholders and nodeId at the third, as
        // checkNodeHasPermission binds them.
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT EXISTS(\n" +
                "               SELECT Member.memberUid\n" +
                "                 FROM Member\n" +
                "                      JOIN DiscussionPost\n" +
                "                           ON DiscussionPost.posterMemberUid = Member.memberUid\n" +
                "                WHERE (DiscussionPost.postUid = ?\n" +
                "                       OR DiscussionPost.postReplyToPostUid = ?)\n" +
                "                  AND Member.memberUid = ?)\n" +
                "    ",readOnly=true)) { _stmt ->
            _stmt.checkNodeHasPermission(postUid, nodeId)
        }
    }

    /**
     * Joins each post to its poster through posterMemberUid; for postUid 7 posted by member 3 it
     * returns the Member with memberUid 3, and a missing post or poster row gives null.
     */
    override suspend fun findAuthorByPostUid(postUid: Long): Member? {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT Member.*\n" +
                "          FROM Member\n" +
                "               JOIN DiscussionPost\n" +
                "                    ON DiscussionPost.posterMemberUid = Member.memberUid\n" +
                "         WHERE DiscussionPost.postUid = ? \n" +
                "    ",readOnly=true)) { _stmt ->
            _stmt.setLong(1, postUid)
            _stmt.executeQueryAsyncKmp().useResults { _result ->
                _result.mapNextRow(null) {
                    Member().apply {
                        this.memberUid = _result.getLong("memberUid")
                        this.firstName = _result.getString("firstName")
                        this.lastName = _result.getString("lastName")
                        this.memberLastModified = _result.getLong("memberLastModified")
                    }
                }
            }
        }
    }

    override suspend fun getFirstNameByMemberId(memberUid: Long): String? {
        // No matching member and a member with no first name both give null.
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT Member.firstName\n" +
                "          FROM Member\n" +
                "         WHERE Member.memberUid = ? \n" +
                "    ",readOnly=true)) { _stmt ->
            _stmt.setLong(1, memberUid)
            _stmt.executeQueryAsyncKmp().useResults { _result ->
                _result.mapNextRow(null) {
                    // Reads by index 1, the only column selected.
                    _result.getString(1)
                }
            }
        }
    }
}
