/*
 * Stores and reads ExampleEntity3 rows over JDBC for SQLite or PostgreSQL, and queues rows in
 * OutgoingReplication. The init block must store the database before it builds the insertion
 * adapter, because the adapter is built over that same database. Single-entity inserts go through
 * the adapter, whose SQL depends on the dialect. The other methods prepare a statement through the
 * database, bind parameters in placeholder order, and either run an update or map each result row
 * into a new ExampleEntity3. The Flow variant wraps the same lookup in a doorFlow tied to the
 * ExampleEntity3 table name.
 */
package db3

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.EntityInsertionAdapter
import com.ustadmobile.door.PreparedStatementConfig
import com.ustadmobile.door.ext.prepareAndUseStatementAsync
import com.ustadmobile.door.flow.doorFlow
import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.executeUpdateAsyncKmp
import com.ustadmobile.door.jdbc.ext.getIntNullable
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.mapRows
import com.ustadmobile.door.jdbc.ext.setIntNullable
import com.ustadmobile.door.jdbc.ext.useResults
import com.ustadmobile.door.room.RoomDatabase
import kotlinx.coroutines.flow.Flow
import java.sql.PreparedStatement

class ExampleEntity3Dao_JdbcImpl(
    _db: RoomDatabase
): ExampleEntity3Dao() {

    /**
     * Every statement in this class, including those the insertion adapter runs, is prepared
     * through this database.
     */
    val _db: RoomDatabase

    /**
     * Shared by insert and insertAsync, so both bind and build SQL in the same way.
     */
    val _insertAdapterExampleEntity3_abort: EntityInsertionAdapter<ExampleEntity3>

    init {
        this._db = _db
        this._insertAdapterExampleEntity3_abort = object : EntityInsertionAdapter<ExampleEntity3>(_db){
            // The dialect is picked by dbType, and any value other than SQLite or PostgreSQL throws.
            override fun makeSql(returnsId: Boolean): String {
                return when(dbType) {
                    DoorDbType.SQLITE ->  "INSERT INTO ExampleEntity3 (eeUid, cardNumber, name, lastUpdatedTime, nullableNumber) VALUES(?, ?, ?, ?, ?)"
                    // COALESCE lets a null first parameter fall back to the next value of the
                    // eeUid sequence, and RETURNING eeUid is appended only when the caller asks
                    // for the new id.
                    DoorDbType.POSTGRES -> "INSERT INTO ExampleEntity3 (eeUid, cardNumber, name, lastUpdatedTime, nullableNumber) VALUES(COALESCE(?,nextval('ExampleEntity3_eeUid_seq')), ?, ?, ?, ?)" + (if(returnsId) { " RETURNING eeUid" } else { "" })
                    else -> throw IllegalArgumentException("Unsupported db type")
                }
            }


            override fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: ExampleEntity3) {
                // An eeUid of 0 means "no id yet", so NULL is bound in its place: an entity with
                // eeUid 0 takes the sequence value on PostgreSQL, while one with eeUid 7 is
                // inserted as 7.
                if(entity.eeUid == 0L) {
                    stmt.setObject(1, null)
                }else {
                    stmt.setLong(1, entity.eeUid)
                }
                stmt.setInt(2, entity.cardNumber)
                stmt.setString(3, entity.name)
                stmt.setLong(4, entity.lastUpdatedTime)
                // Binds SQL NULL when nullableNumber is null, instead of failing on a null Int.
                stmt.setIntNullable(5, entity.nullableNumber)
            }

        }
    }

    /**
     * Suspending insert; the id comes from the adapter's insertAndReturnIdAsync.
     */
    override suspend fun insertAsync(exampleEntity3: ExampleEntity3): Long {
        return _insertAdapterExampleEntity3_abort.insertAndReturnIdAsync(exampleEntity3)
    }

    /**
     * Blocking counterpart of insertAsync, using the same adapter.
     */
    override fun insert(exampleEntity3: ExampleEntity3): Long {
        return _insertAdapterExampleEntity3_abort.insertAndReturnId(exampleEntity3)
    }

    override suspend fun insertDifferently(
        cardNumber: Int,
        name: String,
        time: Long,
    ) {
        // eeUid is left out, so the database assigns it; SQLite uses INSERT OR IGNORE and
        // PostgreSQL uses ON CONFLICT(eeUid) DO NOTHING, so a conflicting row is skipped without
        // an error. The third column is aliased time, but INSERT ... SELECT matches columns by
        // position, so that value lands in lastUpdatedTime.
        _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        INSERT OR IGNORE INTO ExampleEntity3(cardNumber, name, lastUpdatedTime)\n" +
                "        SELECT ? AS cardNumber,\n" +
                "               ? AS name,\n" +
                "               ? AS time\n" +
                "    ", postgreSql="\n" +
                "        INSERT INTO ExampleEntity3(cardNumber, name, lastUpdatedTime)\n" +
                "        SELECT ? AS cardNumber,\n" +
                "               ? AS name,\n" +
                "               ? AS time\n" +
                "        ON CONFLICT(eeUid) DO NOTHING       \n" +
                "    ",readOnly=false)) { _stmt ->
            _stmt.setInt(1, cardNumber)
            _stmt.setString(2, name)
            _stmt.setLong(3, time)
            // The count of affected rows is not returned, so a caller cannot tell whether an
            // ignored conflict occurred.
            _stmt.executeUpdateAsyncKmp()
        }
    }

    /**
     * Inserts one OutgoingReplication row: destination goes to destNodeId, entityUid goes to
     * orPk1, orTableId is the literal 542, and orPk2 to orPk4 are 0. Only one SQL string is
     * supplied here.
     */
    override suspend fun insertOutgoingReplication(entityUid: Long, destination: Long) {
        _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        INSERT INTO OutgoingReplication(destNodeId, orTableId, orPk1, orPk2, orPk3, orPk4)\n" +
                "               SELECT ? AS destNodeId, \n" +
                "                      542 AS orTableId,\n" +
                "                      ? AS orPk1,\n" +
                "                      0 AS orPk2,\n" +
                "                      0 AS orPk3,\n" +
                "                      0 AS orPk4\n" +
                "    ",readOnly=false)) { _stmt ->
            _stmt.setLong(1, destination)
            _stmt.setLong(2, entityUid)
            // The statement has two placeholders, bound as destination first and then entityUid.
            _stmt.executeUpdateAsyncKmp()
        }
    }

    /**
     * Returns null when no row matches, because mapNextRow is given null as its default.
     */
    override suspend fun findByUid(uid: Long): ExampleEntity3? {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT ExampleEntity3.*\n" +
                "          FROM ExampleEntity3\n" +
                "         WHERE ExampleEntity3.eeUid = ? \n" +
                "    ",readOnly=true)) { _stmt ->
            _stmt.setLong(1, uid)
            _stmt.executeQueryAsyncKmp().useResults { _result ->
                _result.mapNextRow(null) {
                    // Columns are read by name, so the order of the columns returned by SELECT *
                    // does not matter.
                    val _tmp_eeUid = _result.getLong("eeUid")
                    val _tmp_cardNumber = _result.getInt("cardNumber")
                    val _tmp_name = _result.getString("name")
                    val _tmp_lastUpdatedTime = _result.getLong("lastUpdatedTime")
                    // getIntNullable keeps an SQL NULL as null rather than turning it into 0.
                    val _tmp_nullableNumber = _result.getIntNullable("nullableNumber")
                    ExampleEntity3().apply {
                        this.eeUid = _tmp_eeUid
                        this.cardNumber = _tmp_cardNumber
                        this.name = _tmp_name
                        this.lastUpdatedTime = _tmp_lastUpdatedTime
                        this.nullableNumber = _tmp_nullableNumber
                    }
                }
            }
        }
    }

    override fun findByUidAsFlow(uid: Long): Flow<ExampleEntity3?> {
        // The doorFlow is given the ExampleEntity3 table name, and each run of its block repeats
        // the same lookup as findByUid.
        return _db.doorFlow( arrayOf("ExampleEntity3")) {
            _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                    "        SELECT ExampleEntity3.*\n" +
                    "          FROM ExampleEntity3\n" +
                    "         WHERE ExampleEntity3.eeUid = ? \n" +
                    "    ",readOnly=true)) { _stmt ->
                _stmt.setLong(1, uid)
                _stmt.executeQueryAsyncKmp().useResults { _result ->
                    _result.mapNextRow(null) {
                        val _tmp_eeUid = _result.getLong("eeUid")
                        val _tmp_cardNumber = _result.getInt("cardNumber")
                        val _tmp_name = _result.getString("name")
                        val _tmp_lastUpdatedTime = _result.getLong("lastUpdatedTime")
                        val _tmp_nullableNumber = _result.getIntNullable("nullableNumber")
                        ExampleEntity3().apply {
                            this.eeUid = _tmp_eeUid
                            this.cardNumber = _tmp_cardNumber
                            this.name = _tmp_name
                            this.lastUpdatedTime = _tmp_lastUpdatedTime
                            this.nullableNumber = _tmp_nullableNumber
                        }
                    }
                }
            }
        }
    }

    /**
     * The comparison is inclusive: with minCardNum 5, rows whose cardNumber is 5 are returned.
     * mapRows builds one entity per row and yields an empty list when nothing matches.
     */
    override suspend fun findAllWithCardNumAbove(minCardNum: Int): List<ExampleEntity3> {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT ExampleEntity3.*\n" +
                "          FROM ExampleEntity3\n" +
                "         WHERE ExampleEntity3.cardNumber >= ? \n" +
                "    ",readOnly=true)) { _stmt ->
            _stmt.setInt(1, minCardNum)
            _stmt.executeQueryAsyncKmp().useResults { _result ->
                _result.mapRows {
                    val _tmp_eeUid = _result.getLong("eeUid")
                    val _tmp_cardNumber = _result.getInt("cardNumber")
                    val _tmp_name = _result.getString("name")
                    val _tmp_lastUpdatedTime = _result.getLong("lastUpdatedTime")
                    val _tmp_nullableNumber = _result.getIntNullable("nullableNumber")
                    ExampleEntity3().apply {
                        this.eeUid = _tmp_eeUid
                        this.cardNumber = _tmp_cardNumber
                        this.name = _tmp_name
                        this.lastUpdatedTime = _tmp_lastUpdatedTime
                        this.nullableNumber = _tmp_nullableNumber
                    }
                }
            }
        }
    }

}
