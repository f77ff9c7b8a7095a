/*
 * Stores CompositePkEntity rows over JDBC with blocking calls, identifying each row by the pair
 * code1 and code2. Inserts go through an insertion adapter, while update and delete build their
 * own statements that match on both codes, and findByPKs maps the first matching row.
 */
package garribex

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.EntityInsertionAdapter
import com.ustadmobile.door.PreparedStatementConfig
import com.ustadmobile.door.ext.prepareAndUseStatement
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import com.ustadmobile.door.room.RoomDatabase
import java.sql.PreparedStatement

class CompositePkDao_JdbcImpl(
    val _db: RoomDatabase,
) : CompositePkDao() {

    val _insertAdapterCompositePkEntity_abort: EntityInsertionAdapter<CompositePkEntity> = object : EntityInsertionAdapter<CompositePkEntity>(_db) {

        // Both key columns always come from the entity, so the statement is the same on SQLite
        // and PostgreSQL.
        override fun makeSql(returnsId: Boolean): String {
            return when (dbType) {
                DoorDbType.SQLITE, DoorDbType.POSTGRES -> "INSERT INTO CompositePkEntity (code1, code2, name) VALUES(?, ?, ?)"
                else -> throw IllegalArgumentException("Unsupported db type")
            }
        }

        // Binds in the column order of the INSERT text: code1, code2, name.
        override fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: CompositePkEntity) {
            stmt.setLong(1, entity.code1)
            stmt.setLong(2, entity.code2)
            stmt.setString(3, entity.name)
        }
    }

    override fun insert(entity: CompositePkEntity) {
        _insertAdapterCompositePkEntity_abort.insert(entity)
    }

    /**
     * Only name changes, since the two codes are the match key; the row count from executeUpdate
     * is not returned, so callers cannot tell whether a row matched.
     */
    override fun update(entity: CompositePkEntity) {
        // Placeholders run name first, then code1 and code2, which is the order the binds below
        // follow.
        val _sql = "UPDATE CompositePkEntity SET name = ? WHERE code1 = ? AND code2 = ?"
        _db.prepareAndUseStatement(_sql) { _stmt ->
            _stmt.setString(1, entity.name)
            _stmt.setLong(2, entity.code1)
            _stmt.setLong(3, entity.code2)
            _stmt.executeUpdate()
        }
    }

    /**
     * Removes only the row whose two codes both equal the entity's; name plays no part.
     */
    override fun delete(entity: CompositePkEntity) {
        val _sql = "DELETE FROM CompositePkEntity WHERE code1 = ? AND code2 = ?"
        _db.prepareAndUseStatement(_sql) { _stmt ->
            _stmt.setLong(1, entity.code1)
            _stmt.setLong(2, entity.code2)
            _stmt.executeUpdate()
        }
    }

    /**
     * For codes 1 and 2, only the row with code1 1 and code2 2 is returned; no such row gives
     * null.
     */
    override fun findByPKs(code1: Long, code2: Long): CompositePkEntity? {
        return _db.prepareAndUseStatement(PreparedStatementConfig("""
        SELECT CompositePkEntity.*
          FROM CompositePkEntity
         WHERE code1 = ?
           AND code2 = ?
    """, readOnly = true)) { _stmt ->
            _stmt.setLong(1, code1)
            _stmt.setLong(2, code2)
            _stmt.executeQuery().useResults { _result ->
                _result.mapNextRow(null) {
                    // Values are read by column name into locals before the entity is built.
                    val _tmp_code1 = _result.getLong("code1")
                    val _tmp_code2 = _result.getLong("code2")
                    val _tmp_name = _result.getString("name")
                    CompositePkEntity().apply {
                        this.code1 = _tmp_code1
                        this.code2 = _tmp_code2
                        this.name = _tmp_name
                    }
                }
            }
        }
    }
}
