/*
 * Implements ExampleSyncableDao over JDBC, running fixed SQL against the ExampleSyncableEntity,
 * OtherSyncableEntity and SyncNode tables through the RoomDatabase given to the constructor. All
 * four insert methods go through one EntityInsertionAdapter built in init, which picks its INSERT
 * text by database type and binds entity fields by position. Every other method passes SQL to
 * prepareAndUseStatement or prepareAndUseStatementAsync, binds parameters in placeholder order
 * inside the block, and builds a new entity from each result row by reading columns by name.
 * Besides _db and the adapter, the class keeps no state between calls.
 */
package db2

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.EntityInsertionAdapter
import com.ustadmobile.door.PreparedStatementConfig
import com.ustadmobile.door.SyncNode
import com.ustadmobile.door.ext.prepareAndUseStatement
import com.ustadmobile.door.ext.prepareAndUseStatementAsync
import com.ustadmobile.door.ext.createArrayOrProxyArrayOf
import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.executeUpdateAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.mapRows
import com.ustadmobile.door.jdbc.ext.useResults
import com.ustadmobile.door.room.RoomDatabase

import java.sql.PreparedStatement

@Suppress("REDUNDANT_PROJECTION", "RemoveExplicitTypeArguments", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName", "ArrayInDataClass", "RemoveRedundantBackticks")
public class ExampleSyncableDao_JdbcImpl(
  public val _db: RoomDatabase
) : ExampleSyncableDao() {
  /**
   * Shared by insert, insertList, insertAndReturnList and insertAsync, so any change to its SQL or
   * binding changes all four together.
   */
  public val _insertAdapterExampleSyncableEntity_abort: EntityInsertionAdapter<ExampleSyncableEntity>

  init {
    this._insertAdapterExampleSyncableEntity_abort =
        object : EntityInsertionAdapter<ExampleSyncableEntity>(_db) {
      // SQLite gets a plain seven-placeholder INSERT. Postgres wraps the first placeholder in
      // COALESCE with nextval on ExampleSyncableEntity_esUid_seq, so a NULL uid is replaced by the
      // sequence's next value. It adds RETURNING esUid only when returnsId is true, so the
      // generated key can be read back. Any other dbType throws IllegalArgumentException.
      override fun makeSql(returnsId: Boolean): String {
        return when(dbType) {
            DoorDbType.SQLITE -> "INSERT INTO ExampleSyncableEntity (esUid, esLcsn, esMcsn, esLcb, esNumber, esName, publik) VALUES(?, ?, ?, ?, ?, ?, ?)" 
            DoorDbType.POSTGRES -> "INSERT INTO ExampleSyncableEntity (esUid, esLcsn, esMcsn, esLcb, esNumber, esName, publik) VALUES(COALESCE(?,nextval('ExampleSyncableEntity_esUid_seq')), ?, ?, ?, ?, ?, ?)${if(returnsId) " RETURNING esUid" else ""}" 
        else -> throw IllegalArgumentException("Unsupported db type")}
      }

      // Parameter indexes 1 to 7 must follow the column order in makeSql (esUid, esLcsn, esMcsn,
      // esLcb, esNumber, esName, publik); reordering either side silently writes values into the
      // wrong columns.
      override fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: ExampleSyncableEntity) {
        // A uid of 0 means the entity has no id yet and is bound as SQL NULL. On Postgres that
        // lets COALESCE substitute the sequence value: an entity with esUid 0 gets the next value
        // of ExampleSyncableEntity_esUid_seq, while one with esUid 17 is stored as 17.
        if(entity.esUid == 0L) {
          stmt.setObject(1 , null)
        }else {
          stmt.setLong(1, entity.esUid)
        }

        stmt.setInt(2, entity.esLcsn)
        stmt.setInt(3, entity.esMcsn)
        stmt.setInt(4, entity.esLcb)
        stmt.setInt(5, entity.esNumber)
        stmt.setString(6, entity.esName)
        stmt.setBoolean(7, entity.publik)
      }
    }

  }

  /**
   * Returns the id produced by the adapter, which on Postgres is the esUid chosen by the sequence
   * when the entity's uid was 0.
   */
  public override fun insert(syncableEntity: ExampleSyncableEntity): Long {
    return _insertAdapterExampleSyncableEntity_abort.insertAndReturnId(syncableEntity)
  }

  /**
   * Inserts every entity in the list through the same adapter without returning any ids.
   */
  public override fun insertList(syncableEntityList: List<ExampleSyncableEntity>): Unit {
    _insertAdapterExampleSyncableEntity_abort.insertList(syncableEntityList)
  }

  /**
   * Returns one id per inserted entity, taken from the adapter's insertListAndReturnIdsAsync.
   */
  public override suspend fun insertAndReturnList(entities: List<ExampleSyncableEntity>): List<Long> {
    return _insertAdapterExampleSyncableEntity_abort.insertListAndReturnIdsAsync(entities)
  }

  public override suspend fun insertAsync(syncableEntity: ExampleSyncableEntity): Long {
    return _insertAdapterExampleSyncableEntity_abort.insertAndReturnIdAsync(syncableEntity)
  }

  /**
   * esUid is bound last because the WHERE placeholder follows the six SET placeholders. If no row
   * has that uid, the statement changes nothing and this method does not report it.
   */
  public override suspend fun updateAsync(exampleSyncableEntity: ExampleSyncableEntity): Unit {
    val _sql =
        "UPDATE ExampleSyncableEntity SET esLcsn = ?, esMcsn = ?, esLcb = ?, esNumber = ?, esName = ?, publik = ? WHERE esUid = ?"
    _db.prepareAndUseStatementAsync(_sql) { _stmt ->
      var _stmtParamIndex = 1
      _stmt.setInt(_stmtParamIndex++, exampleSyncableEntity.esLcsn)
      _stmt.setInt(_stmtParamIndex++, exampleSyncableEntity.esMcsn)
      _stmt.setInt(_stmtParamIndex++, exampleSyncableEntity.esLcb)
      _stmt.setInt(_stmtParamIndex++, exampleSyncableEntity.esNumber)
      _stmt.setString(_stmtParamIndex++, exampleSyncableEntity.esName)
      _stmt.setBoolean(_stmtParamIndex++, exampleSyncableEntity.publik)
      _stmt.setLong(_stmtParamIndex++, exampleSyncableEntity.esUid)
      //execute the query
      _stmt.executeUpdateAsyncKmp()
    }
  }

  /**
   * Each result row becomes a new ExampleSyncableEntity filled column by column. Reading by column
   * name makes the mapping independent of the column order that SELECT * returns.
   */
  public override fun findAll(): List<ExampleSyncableEntity> {
    val _sql = "SELECT * FROM ExampleSyncableEntity"
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      _stmt.executeQuery().useResults { _result ->
        _result.mapRows {
          //read result entity from cursor
          var _tmp_esUid: Long
          // JDBC getLong, getInt and getBoolean return 0 or false for SQL NULL, so a NULL numeric
          // or boolean column comes back as 0 or false here; only esName can come back as null.
          _tmp_esUid = _result.getLong("esUid")
          var _tmp_esLcsn: Int
          _tmp_esLcsn = _result.getInt("esLcsn")
          var _tmp_esMcsn: Int
          _tmp_esMcsn = _result.getInt("esMcsn")
          var _tmp_esLcb: Int
          _tmp_esLcb = _result.getInt("esLcb")
          var _tmp_esNumber: Int
          _tmp_esNumber = _result.getInt("esNumber")
          var _tmp_esName: String?
          _tmp_esName = _result.getString("esName")
          var _tmp_publik: Boolean
          _tmp_publik = _result.getBoolean("publik")
          val _entity = ExampleSyncableEntity()
          _entity.esUid = _tmp_esUid
          _entity.esLcsn = _tmp_esLcsn
          _entity.esMcsn = _tmp_esMcsn
          _entity.esLcb = _tmp_esLcb
          _entity.esNumber = _tmp_esNumber
          _entity.esName = _tmp_esName
          _entity.publik = _tmp_publik
          _entity
        }
      }
    }
  }

  /**
   * The whole list is bound as one array to the single placeholder, with hasListParams set in the
   * statement config. Values are Long and typed BIGINT even though esNumber is read back as Int.
   */
  public override suspend fun findByListParam(numberList: List<Long>): List<ExampleSyncableEntity> {
    val _sql = "SELECT * FROM ExampleSyncableEntity WHERE esNumber IN (?)"
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, hasListParams = true, readOnly = true)) { _stmt ->
      val _stmtConnection = _stmt.connection
      // toTypedArray turns the List<Long> into the Array<Long> that createArrayOrProxyArrayOf
      // takes, together with the SQL type name.
      _stmt.setArray(1, _stmtConnection.createArrayOrProxyArrayOf("BIGINT",numberList.toTypedArray()))
      _stmt.executeQueryAsyncKmp().useResults { _result ->
        _result.mapRows {
          //read result entity from cursor
          var _tmp_esUid: Long
          _tmp_esUid = _result.getLong("esUid")
          var _tmp_esLcsn: Int
          _tmp_esLcsn = _result.getInt("esLcsn")
          var _tmp_esMcsn: Int
          _tmp_esMcsn = _result.getInt("esMcsn")
          var _tmp_esLcb: Int
          _tmp_esLcb = _result.getInt("esLcb")
          var _tmp_esNumber: Int
          _tmp_esNumber = _result.getInt("esNumber")
          var _tmp_esName: String?
          _tmp_esName = _result.getString("esName")
          var _tmp_publik: Boolean
          _tmp_publik = _result.getBoolean("publik")
          val _entity = ExampleSyncableEntity()
          _entity.esUid = _tmp_esUid
          _entity.esLcsn = _tmp_esLcsn
          _entity.esMcsn = _tmp_esMcsn
          _entity.esLcb = _tmp_esLcb
          _entity.esNumber = _tmp_esNumber
          _entity.esName = _tmp_esName
          _entity.publik = _tmp_publik
          _entity
        }
      }
    }
  }

  /**
   * null is the fallback given to mapNextRow for a uid that matches no row; otherwise the first
   * matching row is mapped like in findAll.
   */
  public override fun findByUid(uid: Long): ExampleSyncableEntity? {
    val _sql = "SELECT * FROM ExampleSyncableEntity WHERE esUid = ?"
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      _stmt.setLong(1, uid)
      _stmt.executeQuery().useResults { _result ->
        _result.mapNextRow(null) {
          //read result entity from cursor
          var _tmp_esUid: Long
          _tmp_esUid = _result.getLong("esUid")
          var _tmp_esLcsn: Int
          _tmp_esLcsn = _result.getInt("esLcsn")
          var _tmp_esMcsn: Int
          _tmp_esMcsn = _result.getInt("esMcsn")
          var _tmp_esLcb: Int
          _tmp_esLcb = _result.getInt("esLcb")
          var _tmp_esNumber: Int
          _tmp_esNumber = _result.getInt("esNumber")
          var _tmp_esName: String?
          _tmp_esName = _result.getString("esName")
          var _tmp_publik: Boolean
          _tmp_publik = _result.getBoolean("publik")
          val _entity = ExampleSyncableEntity()
          _entity.esUid = _tmp_esUid
          _entity.esLcsn = _tmp_esLcsn
          _entity.esMcsn = _tmp_esMcsn
          _entity.esLcb = _tmp_esLcb
          _entity.esNumber = _tmp_esNumber
          _entity.esName = _tmp_esName
          _entity.publik = _tmp_publik
          _entity
        }
      }
    }
  }

  /**
   * With a null name the SQL becomes esName = NULL, which is never true in SQL, so no row matches
   * and the null fallback is returned even for rows whose esName is NULL.
   */
  public override fun findByName(name: String?): ExampleSyncableEntity? {
    val _sql = "SELECT * FROM ExampleSyncableEntity WHERE esName = ?"
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      _stmt.setString(1, name)
      _stmt.executeQuery().useResults { _result ->
        _result.mapNextRow(null) {
          //read result entity from cursor
          var _tmp_esUid: Long
          _tmp_esUid = _result.getLong("esUid")
          var _tmp_esLcsn: Int
          _tmp_esLcsn = _result.getInt("esLcsn")
          var _tmp_esMcsn: Int
          _tmp_esMcsn = _result.getInt("esMcsn")
          var _tmp_esLcb: Int
          _tmp_esLcb = _result.getInt("esLcb")
          var _tmp_esNumber: Int
          _tmp_esNumber = _result.getInt("esNumber")
          var _tmp_esName: String?
          _tmp_esName = _result.getString("esName")
          var _tmp_publik: Boolean
          _tmp_publik = _result.getBoolean("publik")
          val _entity = ExampleSyncableEntity()
          _entity.esUid = _tmp_esUid
          _entity.esLcsn = _tmp_esLcsn
          _entity.esMcsn = _tmp_esMcsn
          _entity.esLcb = _tmp_esLcb
          _entity.esNumber = _tmp_esNumber
          _entity.esName = _tmp_esName
          _entity.publik = _tmp_publik
          _entity
        }
      }
    }
  }

  /**
   * Because of the LEFT JOIN, an ExampleSyncableEntity with no OtherSyncableEntity still yields
   * one row with every joined column NULL. One with two matching rows yields two result entities.
   */
  public override fun findAllWithOtherByUid(): List<ExampleSyncableEntityWithOtherSyncableEntity> {
    val _sql = "SELECT ExampleSyncableEntity.*, OtherSyncableEntity.* FROM ExampleSyncableEntity LEFT JOIN OtherSyncableEntity ON ExampleSyncableEntity.esUid = OtherSyncableEntity.otherFk"
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      _stmt.executeQuery().useResults { _result ->
        _result.mapRows {
          //read result entity from cursor
          var _tmp_esUid: Long
          _tmp_esUid = _result.getLong("esUid")
          var _tmp_esLcsn: Int
          _tmp_esLcsn = _result.getInt("esLcsn")
          var _tmp_esMcsn: Int
          _tmp_esMcsn = _result.getInt("esMcsn")
          var _tmp_esLcb: Int
          _tmp_esLcb = _result.getInt("esLcb")
          var _tmp_esNumber: Int
          _tmp_esNumber = _result.getInt("esNumber")
          var _tmp_esName: String?
          _tmp_esName = _result.getString("esName")
          var _tmp_publik: Boolean
          _tmp_publik = _result.getBoolean("publik")
          // Counts how many of the seven OtherSyncableEntity columns read as SQL NULL; comparing
          // the count to 7 below decides whether a joined row exists.
          var _tmp_OtherSyncableEntity_nullCount: Int = 0
          var _tmp_osUid: Long
          _tmp_osUid = _result.getLong("osUid")
          // wasNull reports only on the column read just before it, so each check has to come
          // straight after its getter; moving another read in between would count the wrong
          // column.
          if(_result.wasNull()) {
            _tmp_OtherSyncableEntity_nullCount++
          }
          var _tmp_osLcb: Int
          _tmp_osLcb = _result.getInt("osLcb")
          if(_result.wasNull()) {
            _tmp_OtherSyncableEntity_nullCount++
          }
          var _tmp_osMcsn: Int
          _tmp_osMcsn = _result.getInt("osMcsn")
          if(_result.wasNull()) {
            _tmp_OtherSyncableEntity_nullCount++
          }
          var _tmp_osLcsn: Int
          _tmp_osLcsn = _result.getInt("osLcsn")
          if(_result.wasNull()) {
            _tmp_OtherSyncableEntity_nullCount++
          }
          var _tmp_otherFk: Int
          _tmp_otherFk = _result.getInt("otherFk")
          if(_result.wasNull()) {
            _tmp_OtherSyncableEntity_nullCount++
          }
          var _tmp_otherNum: Int
          _tmp_otherNum = _result.getInt("otherNum")
          if(_result.wasNull()) {
            _tmp_OtherSyncableEntity_nullCount++
          }
          var _tmp_otherStr: String?
          _tmp_otherStr = _result.getString("otherStr")
          if(_result.wasNull()) {
            _tmp_OtherSyncableEntity_nullCount++
          }
          // all joined columns null means no matching OtherSyncableEntity row
          val _tmp_OtherSyncableEntity_isAllNull = _tmp_OtherSyncableEntity_nullCount == 7
          val _entity = ExampleSyncableEntityWithOtherSyncableEntity()
          _entity.esUid = _tmp_esUid
          _entity.esLcsn = _tmp_esLcsn
          _entity.esMcsn = _tmp_esMcsn
          _entity.esLcb = _tmp_esLcb
          _entity.esNumber = _tmp_esNumber
          _entity.esName = _tmp_esName
          _entity.publik = _tmp_publik
          // The embedded object is built only when at least one of the seven joined columns was
          // non-null. With a count of 7, embeddedOse keeps the value
          // ExampleSyncableEntityWithOtherSyncableEntity gives it. A matched row with some NULL
          // columns is still embedded, with 0 in those numeric fields.
          if(!_tmp_OtherSyncableEntity_isAllNull) {
            val _embedded = OtherSyncableEntity()
            //read embedded result entity from cursor
            _embedded.osUid = _tmp_osUid
            _embedded.osLcb = _tmp_osLcb
            _embedded.osMcsn = _tmp_osMcsn
            _embedded.osLcsn = _tmp_osLcsn
            _embedded.otherFk = _tmp_otherFk
            _embedded.otherNum = _tmp_otherNum
            _embedded.otherStr = _tmp_otherStr
            _entity.embeddedOse = _embedded
          }
          _entity
        }
      }
    }
  }

  /**
   * esLcb is set from nodeClientId of the first SyncNode row, chosen by a subquery in the same
   * statement. If SyncNode has no rows, the subquery yields NULL for esLcb. newNumber is bound as
   * a Long although esNumber is read as an Int elsewhere.
   */
  public override fun updateNumberByUid(uid: Long, newNumber: Long): Unit {
    val _sql =
        "UPDATE ExampleSyncableEntity SET esNumber = ?,esLcb = (SELECT nodeClientId FROM SyncNode LIMIT 1) WHERE esUid = ?"
    _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = false)) { _stmt ->
      var _stmtParamIndex = 1
      _stmt.setLong(_stmtParamIndex++, newNumber)
      _stmt.setLong(_stmtParamIndex++, uid)
      //execute the query
      _stmt.executeUpdate()
    }
  }

  /**
   * LIMIT 1 without ORDER BY lets the database pick which row is returned. An empty table gives
   * the null fallback.
   */
  public override suspend fun findOneFromWeb(): ExampleSyncableEntity? {
    val _sql = "SELECT * FROM ExampleSyncableEntity LIMIT 1"
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      _stmt.executeQueryAsyncKmp().useResults { _result ->
        _result.mapNextRow(null) {
          //read result entity from cursor
          var _tmp_esUid: Long
          _tmp_esUid = _result.getLong("esUid")
          var _tmp_esLcsn: Int
          _tmp_esLcsn = _result.getInt("esLcsn")
          var _tmp_esMcsn: Int
          _tmp_esMcsn = _result.getInt("esMcsn")
          var _tmp_esLcb: Int
          _tmp_esLcb = _result.getInt("esLcb")
          var _tmp_esNumber: Int
          _tmp_esNumber = _result.getInt("esNumber")
          var _tmp_esName: String?
          _tmp_esName = _result.getString("esName")
          var _tmp_publik: Boolean
          _tmp_publik = _result.getBoolean("publik")
          val _entity = ExampleSyncableEntity()
          _entity.esUid = _tmp_esUid
          _entity.esLcsn = _tmp_esLcsn
          _entity.esMcsn = _tmp_esMcsn
          _entity.esLcb = _tmp_esLcb
          _entity.esNumber = _tmp_esNumber
          _entity.esName = _tmp_esName
          _entity.publik = _tmp_publik
          _entity
        }
      }
    }
  }

  /**
   * Only one column is selected, so it is read by index 1. The fallback 0 given to mapNextRow for
   * an empty table equals what getInt returns for a NULL esNumber, so the caller cannot tell these
   * two cases apart.
   */
  public override suspend fun findOneValue(): Int {
    val _sql = "SELECT esNumber FROM ExampleSyncableEntity LIMIT 1"
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      _stmt.executeQueryAsyncKmp().useResults { _result ->
        _result.mapNextRow(0) {
          //read result entity from cursor
          var _tmp_esNumber: Int
          _tmp_esNumber = _result.getInt(1)
          _tmp_esNumber
        }
      }
    }
  }

  /**
   * Only nodeClientId is read from the row, so any other SyncNode fields keep the values set by
   * SyncNode's constructor.
   */
  public override fun getSyncNode(): SyncNode? {
    val _sql = "SELECT SyncNode.* FROM SyncNode LIMIT 1"
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      _stmt.executeQuery().useResults { _result ->
        _result.mapNextRow(null) {
          //read result entity from cursor
          var _tmp_nodeClientId: Long
          _tmp_nodeClientId = _result.getLong("nodeClientId")
          val _entity = SyncNode()
          _entity.nodeClientId = _tmp_nodeClientId
          _entity
        }
      }
    }
  }

  /**
   * Copies every row whose esName equals name into a new row with esUid multiplied by 5, the three
   * counters set to 0, esNumber set to 42, and the given name and publik. For example, a row with
   * esUid 3 named "a" produces a new row with esUid 15. No matching rows means nothing is
   * inserted.
   */
  public override fun insertFromSelectQuery(name: String?, publik: Boolean): Unit {
    val _sql =
        "\n   INSERT INTO ExampleSyncableEntity (esUid, esLcsn, esMcsn, esLcb, esNumber, esName, publik)\n" +
        "        SELECT (esUid * 5) AS esUid, 0 AS esLcsn, 0 AS esMcsn, 0 AS esLcb, 42 AS esNumber, ? AS esName, \n" +
        "               ? AS publik \n" +
        "          FROM ExampleSyncableEntity\n" +
        "         WHERE esName = ?\n" +
        "    "
    _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = false)) { _stmt ->
      var _stmtParamIndex = 1
      // The first placeholder is the selected esName value and the second is publik, matching
      // their order in the SELECT list.
      _stmt.setString(_stmtParamIndex++, name)
      _stmt.setBoolean(_stmtParamIndex++, publik)
      // The third placeholder is the WHERE filter, so the same name is bound twice: once as the
      // value to store and once to choose the source rows.
      _stmt.setString(_stmtParamIndex++, name)
      //execute the query
      _stmt.executeUpdate()
    }
  }
}
