/*
 * Implements BadgeDao over JDBC: an insertion adapter writes Badge rows, and a single-row query
 * reads one badge into a BadgeWithTotal. For inserts, the adapter builds SQL for the database
 * type, binds the entity's four fields in column order and returns the row id. For lookups, the
 * uid is bound to a prepared statement and the first result row, if any, is mapped field by field.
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

class BadgeDao_JdbcImpl(
    val _db: RoomDatabase
): BadgeDao() {

    /**
     * The bind order in bindPreparedStmtToEntity must match the column order that makeSql writes:
     * uid, name, points, change time.
     */
    val _insertAdapterBadge_abort: EntityInsertionAdapter<Badge> = object: EntityInsertionAdapter<Badge>(_db) {
        override fun makeSql(returnsId: Boolean): String {
            // Only SQLite and PostgreSQL are supported; any other value throws before a statement is
            // built.
            return when(dbType){
                DoorDbType.SQLITE -> "INSERT INTO Badge (badgeUid, badgeName, badgePoints, badgeLastChangeTime) VALUES(?, ?, ?, ?)"
                // Postgres: a null uid takes the next value of the sequence
                DoorDbType.POSTGRES -> "INSERT INTO Badge (badgeUid, badgeName, badgePoints, badgeLastChangeTime) VALUES(COALESCE(?,nextval('Badge_badgeUid_seq')), ?, ?, ?)" + (if(returnsId) " RETURNING badgeUid" else "")
                else -> throw IllegalArgumentException("Unsupported db type")
            }
        }

        override fun bindPreparedStmtToEntity(stmt: PreparedStatement,
            entity: Badge) {
            // A uid of 0 is treated as unset and bound as SQL null, so on Postgres the COALESCE
            // takes the sequence value; any other uid, such as 42, is inserted as given.
            if(entity.badgeUid == 0L) {
                stmt.setObject(1, null)
            }else {
                stmt.setLong(1, entity.badgeUid)
            }
            stmt.setString(2, entity.badgeName)
            stmt.setInt(3, entity.badgePoints)
            stmt.setLong(4, entity.badgeLastChangeTime)
        }
    }

    /**
     * The adapter supplies the id, so on Postgres the insert SQL includes the RETURNING clause
     * that makeSql adds when returnsId is true.
     */
    override suspend fun insertAsync(badge: Badge): Long {
        return _insertAdapterBadge_abort.insertAndReturnIdAsync(badge)

    }

    override suspend fun findBadgeByUid(uid: Long): BadgeWithTotal? {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(
                "\n        SELECT Badge.*,0 AS total\n          FROM Badge\n         WHERE Badge.badgeUid = ? \n    ",
                false, 0, 0, null, true, 30,
                null)) { _stmt ->
            _stmt.setLong(1, uid)
            // mapNextRow(null) maps only the first row and yields null when no badge has this uid.
            _stmt.executeQueryAsyncKmp().useResults { _result ->
                _result.mapNextRow(null) {
                    BadgeWithTotal().apply {
                        // The query selects total as the constant 0, so total is always 0 here.
                        this.total = _result.getInt("total")
                        this.badgeUid = _result.getLong("badgeUid")
                        this.badgeName = _result.getString("badgeName")
                        this.badgePoints = _result.getInt("badgePoints")
                        this.badgeLastChangeTime = _result.getLong("badgeLastChangeTime")
                    }

                }
            }
        }

    }

}
