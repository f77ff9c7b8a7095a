/*
 * Stores and reads StatementEntity rows over JDBC. Inserts run through an insertion adapter whose
 * statement is the same on SQLite and PostgreSQL, because both key columns are bound from the
 * entity. findAllAsync maps every row, findByUidAsync maps the first row matching both key halves,
 * and findByUidAsFlow runs findByUidAsync through doorFlow.
 */
package db3

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.EntityInsertionAdapter
import com.ustadmobile.door.PreparedStatementConfig
import com.ustadmobile.door.ext.prepareAndUseStatementAsync
import com.ustadmobile.door.flow.doorFlow
import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.mapRows
import com.ustadmobile.door.jdbc.ext.useResults
import com.ustadmobile.door.room.RoomDatabase
import kotlinx.coroutines.flow.Flow
import java.sql.PreparedStatement

/**
 * JDBC implementation of StatementEntityDao. Rows are keyed by uidHi and uidLo, which the caller
 * always sets, so no key is generated.
 */
class StatementEntityDao_JdbcImpl(
    val _db: RoomDatabase
): StatementEntityDao() {

    val _insertAdapterStatementEntity_abort: EntityInsertionAdapter<StatementEntity> = object: EntityInsertionAdapter<StatementEntity>(_db) {
        override fun makeSql(returnsId: Boolean): String {
            return when(dbType){
                // Any other database type makes makeSql throw IllegalArgumentException.
                DoorDbType.SQLITE, DoorDbType.POSTGRES -> "INSERT INTO StatementEntity (uidHi, uidLo, lct, name) VALUES(?, ?, ?, ?)"
                else -> throw IllegalArgumentException("Unsupported db type")
            }
        }

        // Binds in the column order uidHi, uidLo, lct, name; both key halves are bound as given,
        // so a zero half is stored as zero.
        override fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: StatementEntity) {
            stmt.setLong(1, entity.uidHi)
            stmt.setLong(2, entity.uidLo)
            stmt.setLong(3, entity.lct)
            stmt.setString(4, entity.name)
        }
    }

    /**
     * Returns nothing, since the key is the caller's pair and there is no generated id to report.
     */
    override suspend fun insertAsync(entity: StatementEntity) {
        _insertAdapterStatementEntity_abort.insertAsync(entity)
    }

    /**
     * With no WHERE clause every row becomes a new StatementEntity, and an empty table gives an
     * empty list.
     */
    override suspend fun findAllAsync(): List<StatementEntity> {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT StatementEntity.*\n" +
                "          FROM StatementEntity\n" +
                "    ",readOnly=true)) { _stmt ->
            _stmt.executeQueryAsyncKmp().useResults { _result ->
                _result.mapRows {
                    StatementEntity().apply {
                        this.uidHi = _result.getLong("uidHi")
                        this.uidLo = _result.getLong("uidLo")
                        this.lct = _result.getLong("lct")
                        this.name = _result.getString("name")
                    }
                }
            }
        }
    }

    /**
     * The table list names StatementEntity as the table this flow depends on, and each value comes
     * from findByUidAsync with the same two keys.
     */
    override fun findByUidAsFlow(uidHi: Long, uidLo: Long): Flow<StatementEntity?> {
        return _db.doorFlow(arrayOf("StatementEntity")) {
            findByUidAsync(uidHi, uidLo)
        }
    }

    /**
     * Both halves must match: for uidHi 1 and uidLo 2, a row with uidHi 1 and uidLo 3 is not
     * returned, and no match gives null.
     */
    override suspend fun findByUidAsync(uidHi: Long, uidLo: Long): StatementEntity? {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT StatementEntity.*\n" +
                "          FROM StatementEntity\n" +
                "         WHERE StatementEntity.uidHi = ?\n" +
                "           AND StatementEntity.uidLo = ? \n" +
                "    ",readOnly=true)) { _stmt ->
            _stmt.setLong(1, uidHi)
            _stmt.setLong(2, uidLo)
            _stmt.executeQueryAsyncKmp().useResults { _result ->
                _result.mapNextRow(null) {
                    // Columns are read by name, and getLong turns a NULL lct into 0.
                    StatementEntity().apply {
                        this.uidHi = _result.getLong("uidHi")
                        this.uidLo = _result.getLong("uidLo")
                        this.lct = _result.getLong("lct")
                        this.name = _result.getString("name")
                    }
                }
            }
        }
    }
}
