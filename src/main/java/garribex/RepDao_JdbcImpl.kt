/*
 * Implements RepDao over JDBC for a RoomDatabase that may run on Postgres or SQLite. Inserts go
 * through two EntityInsertionAdapter fields: makeSql picks the INSERT text by dbType and
 * bindPreparedStmtToEntity fills its parameters. Updates and queries each prepare their own
 * statement through _db.prepareAndUseStatement or its async twin, and every SELECT builds a fresh
 * RepEntity from the row by reading columns by name. findAllAsFlow and findAllPaged run the same
 * kind of query inside a doorFlow or a DoorLimitOffsetPagingSource, both tied to the RepEntity
 * table. Beyond _db and the two adapters the class holds no state.
 */
package garribex

import androidx.paging.PagingSource
import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.EntityInsertionAdapter
import com.ustadmobile.door.PreparedStatementConfig
import com.ustadmobile.door.entities.DoorNode
import com.ustadmobile.door.ext.createArrayOrProxyArrayOf
import com.ustadmobile.door.ext.prepareAndUseStatement
import com.ustadmobile.door.ext.prepareAndUseStatementAsync
import com.ustadmobile.door.flow.doorFlow
import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.executeUpdateAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.mapRows
import com.ustadmobile.door.jdbc.ext.useResults
import com.ustadmobile.door.paging.DoorLimitOffsetPagingSource
import com.ustadmobile.door.room.RoomDatabase
import java.sql.PreparedStatement
import kotlinx.coroutines.flow.Flow

@Suppress("OPT_IN_USAGE") class
/**
 * Both adapters below are built from this same _db, so every insert, update and query goes to one
 * database.
 */
RepDao_JdbcImpl(
  public
    val _db: RoomDatabase) : RepDao {
  // Inserts DoorNode rows; its three columns are always supplied by the caller, so no key is
  // generated here.
  public val _insertAdapterDoorNode_abort: EntityInsertionAdapter<DoorNode> = 
      object : EntityInsertionAdapter<DoorNode>(_db) {
    override fun makeSql(returnsId: Boolean): String {
      // Only Postgres and SQLite are handled; any other dbType throws IllegalArgumentException
      // when the SQL is built, not when the adapter is created.
      return when(dbType) {
        // RETURNING nodeId is added only on Postgres and only when returnsId is true; the SQLite
        // text is the same whatever returnsId is.
        DoorDbType.POSTGRES -> "INSERT INTO DoorNode (auth, nodeId, rel) VALUES(?, ?, ?)" +
            if(returnsId) " RETURNING nodeId" else ""
        DoorDbType.SQLITE -> "INSERT INTO DoorNode (auth, nodeId, rel) VALUES(?, ?, ?)"
        else -> throw IllegalArgumentException("Unsupported db type")
      }
    }

    // Parameter indexes follow the column list auth, nodeId, rel in makeSql, so changing one means
    // changing the other.
    override fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: DoorNode) {
      stmt.setString(1, entity.auth)
      stmt.setLong(2, entity.nodeId)
      stmt.setInt(3, entity.rel)
    }
  }

  // Inserts RepEntity rows, treating a zero rePrimaryKey as a key the database should fill in.
  public val _insertAdapterRepEntity_abort: EntityInsertionAdapter<RepEntity> = 
      object : EntityInsertionAdapter<RepEntity>(_db) {
    override fun makeSql(returnsId: Boolean): String {
      return when(dbType) {
        // A null first parameter makes COALESCE fall back to nextval on
        // RepEntity_rePrimaryKey_seq, so Postgres assigns the key; a non-null one is kept as
        // given.
        DoorDbType.POSTGRES -> "INSERT INTO RepEntity (rePrimaryKey, reLastChangedBy, reLastChangeTime, reNumField, reString, reBoolean) VALUES(COALESCE(?,nextval('RepEntity_rePrimaryKey_seq')), ?, ?, ?, ?, ?)" +
            if(returnsId) " RETURNING rePrimaryKey" else ""
        // Same six columns and parameter order as the Postgres branch, with the key inserted
        // exactly as bound.
        DoorDbType.SQLITE -> "INSERT INTO RepEntity (rePrimaryKey, reLastChangedBy, reLastChangeTime, reNumField, reString, reBoolean) VALUES(?, ?, ?, ?, ?, ?)"
        else -> throw IllegalArgumentException("Unsupported db type")
      }
    }

    override fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: RepEntity) {
      // Zero is the marker for an unset key: an entity with rePrimaryKey 0 binds SQL null, while
      // one with 42 binds 42. A row with key 0 therefore cannot be inserted explicitly through
      // this adapter.
      if(entity.rePrimaryKey == 0L) {
        stmt.setObject(1, null)
      }else {
        stmt.setLong(1, entity.rePrimaryKey)
      }

      // The remaining indexes 2 to 6 must match the column order after rePrimaryKey in both SQL
      // strings.
      stmt.setLong(2, entity.reLastChangedBy)
      stmt.setLong(3, entity.reLastChangeTime)
      stmt.setInt(4, entity.reNumField)
      stmt.setString(5, entity.reString)
      stmt.setBoolean(6, entity.reBoolean)
    }
  }

  override suspend fun insertDoorNodeAsync(node: DoorNode) {
    _insertAdapterDoorNode_abort.insertAsync(node)
  }

  override fun insertDoorNode(node: DoorNode) {
    _insertAdapterDoorNode_abort.insert(node)
  }

  // The returned Long is the key from insertAndReturnIdAsync; on Postgres it is read back through
  // the RETURNING rePrimaryKey clause.
  override suspend fun insertAsync(repEntity: RepEntity): Long {
    return _insertAdapterRepEntity_abort.insertAndReturnIdAsync(repEntity)
  }

  override fun insert(repEntity: RepEntity): Long {
    return _insertAdapterRepEntity_abort.insertAndReturnId(repEntity)
  }

  // Uses the same binding as single inserts, so zero keys in the list are treated as unset; no
  // keys are returned.
  override fun insertList(repEntityList: List<RepEntity>) {
    _insertAdapterRepEntity_abort.insertList(repEntityList)
  }

  // Behaves exactly like insertAsync at this layer.
  override suspend fun insertHttp(entity: RepEntity): Long {
    return _insertAdapterRepEntity_abort.insertAndReturnIdAsync(entity)
  }

  // Inserts the entity and discards any generated key.
  override fun interfaceInsertFun(entity: RepEntity) {
    _insertAdapterRepEntity_abort.insert(entity)
  }

  override 
      fun update(repEntity: RepEntity) {
    // The five changed columns come first and the key is bound last as parameter 6. The key itself
    // is never changed, and a key with no matching row updates nothing without error, since the
    // executeUpdate count is discarded.
    val _sql = "UPDATE RepEntity SET reLastChangedBy = ?, reLastChangeTime = ?, reNumField = ?, reString = ?, reBoolean = ? WHERE rePrimaryKey = ?"
    _db.prepareAndUseStatement(_sql, false) { _stmt ->
      _stmt.setLong(1, repEntity.reLastChangedBy)
      _stmt.setLong(2, repEntity.reLastChangeTime)
      _stmt.setInt(3, repEntity.reNumField)
      _stmt.setString(4, repEntity.reString)
      _stmt.setBoolean(5, repEntity.reBoolean)
      _stmt.setLong(6, repEntity.rePrimaryKey)
      _stmt.executeUpdate()
    }
  }

  // Suspending twin of update with the same SQL and parameter order; the two must be kept in step.
  override suspend fun updateAsync(repEntity: RepEntity) {
    val _sql = "UPDATE RepEntity SET reLastChangedBy = ?, reLastChangeTime = ?, reNumField = ?, reString = ?, reBoolean = ? WHERE rePrimaryKey = ?"
    _db.prepareAndUseStatementAsync(_sql, false) { _stmt ->
      _stmt.setLong(1, repEntity.reLastChangedBy)
      _stmt.setLong(2, repEntity.reLastChangeTime)
      _stmt.setInt(3, repEntity.reNumField)
      _stmt.setString(4, repEntity.reString)
      _stmt.setBoolean(5, repEntity.reBoolean)
      _stmt.setLong(6, repEntity.rePrimaryKey)
      _stmt.executeUpdateAsyncKmp()
    }
  }

  override  
      // COUNT(*) always yields one row, so the default 0 is used only if no row comes back at all.
      fun countEntities(): Int {
    return _db.prepareAndUseStatement(PreparedStatementConfig("""
    SELECT COUNT(*)
      FROM RepEntity
    """, readOnly = true))  { _stmt -> 
      
      _stmt.executeQuery().useResults { _result -> 
        _result.mapNextRow(0) {
          _result.getInt(1)
        }
      }
    }
  }

  override 
            // Returns null when no row has this key, because mapNextRow is given null as its
            // default; only the first row is read.
            fun findByUid(uid: Long): RepEntity? {
    return _db.prepareAndUseStatement(PreparedStatementConfig("""
    SELECT RepEntity.*
      FROM RepEntity
     WHERE RepEntity.rePrimaryKey = ? 
    """, readOnly = true)) { _stmt ->
      _stmt.setLong(1, uid)
      _stmt.executeQuery().useResults { _result ->
        _result.mapNextRow(null) {
          // Standard JDBC getters turn SQL NULL into 0 or false for these number and boolean
          // columns, so a NULL is not told apart from a stored zero.
          val _tmp_rePrimaryKey = _result.getLong("rePrimaryKey")
          val _tmp_reLastChangedBy = _result.getLong("reLastChangedBy")
          val _tmp_reLastChangeTime = _result.getLong("reLastChangeTime")
          val _tmp_reNumField = _result.getInt("reNumField")
          // getString gives null for SQL NULL, so reString may be null on the returned entity.
          val _tmp_reString = _result.getString("reString")
          val _tmp_reBoolean = _result.getBoolean("reBoolean")
          RepEntity().apply {
            this.rePrimaryKey = _tmp_rePrimaryKey
            this.reLastChangedBy = _tmp_reLastChangedBy
            this.reLastChangeTime = _tmp_reLastChangeTime
            this.reNumField = _tmp_reNumField
            this.reString = _tmp_reString
            this.reBoolean = _tmp_reBoolean
          }
        }
      }
    }
  }

  override suspend  
            // Suspending twin of findByUid; the mapping must stay identical to it.
            fun findByUidAsync(uid: Long): RepEntity? {
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig("""
    SELECT RepEntity.*
      FROM RepEntity
     WHERE RepEntity.rePrimaryKey = ? 
    """, readOnly = true)) { _stmt ->
      _stmt.setLong(1, uid)
      _stmt.executeQueryAsyncKmp().useResults { _result ->
        _result.mapNextRow(null) {
          val _tmp_rePrimaryKey = _result.getLong("rePrimaryKey")
          val _tmp_reLastChangedBy = _result.getLong("reLastChangedBy")
          val _tmp_reLastChangeTime = _result.getLong("reLastChangeTime")
          val _tmp_reNumField = _result.getInt("reNumField")
          val _tmp_reString = _result.getString("reString")
          val _tmp_reBoolean = _result.getBoolean("reBoolean")
          RepEntity().apply {
            this.rePrimaryKey = _tmp_rePrimaryKey
            this.reLastChangedBy = _tmp_reLastChangedBy
            this.reLastChangeTime = _tmp_reLastChangeTime
            this.reNumField = _tmp_reNumField
            this.reString = _tmp_reString
            this.reBoolean = _tmp_reBoolean
          }
        }
      }
    }
  }

  override suspend  
            // Returns an empty list for an empty table; with no ORDER BY the row order is whatever
            // the database yields.
            fun findAllAsync(): List<RepEntity> {
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig("""
    SELECT RepEntity.*
      FROM RepEntity
    """, readOnly = true)) { _stmt ->
      _stmt.executeQueryAsyncKmp().useResults { _result ->
        _result.mapRows {
          val _tmp_rePrimaryKey = _result.getLong("rePrimaryKey")
          val _tmp_reLastChangedBy = _result.getLong("reLastChangedBy")
          val _tmp_reLastChangeTime = _result.getLong("reLastChangeTime")
          val _tmp_reNumField = _result.getInt("reNumField")
          val _tmp_reString = _result.getString("reString")
          val _tmp_reBoolean = _result.getBoolean("reBoolean")
          RepEntity().apply {
            this.rePrimaryKey = _tmp_rePrimaryKey
            this.reLastChangedBy = _tmp_reLastChangedBy
            this.reLastChangeTime = _tmp_reLastChangeTime
            this.reNumField = _tmp_reNumField
            this.reString = _tmp_reString
            this.reBoolean = _tmp_reBoolean
          }
        }
      }
    }
  }

  override suspend  
              // The inner query gives NULL when SyncNode is empty and COALESCE turns that into 0,
              // so one row always comes back. With several SyncNode rows, LIMIT 1 without ORDER BY
              // picks whichever the database returns first.
              fun selectSyncNodeId(): Long {
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig("""
        SELECT COALESCE(
                    (SELECT nodeClientId 
                       FROM SyncNode 
                      LIMIT 1), 0)
    """, readOnly = true)) { _stmt ->
      _stmt.executeQueryAsyncKmp().useResults { _result ->
        _result.mapNextRow(0L) {
          _result.getLong(1)
        }
      }
    }
  }

  // Returns every RepEntity whose reString equals any string in strList, bound as one TEXT array
  // through createArrayOrProxyArrayOf.
  override suspend  
            fun findInStringList(strList: List<String>): List<RepEntity> {
    // The single list placeholder is expanded by Door because hasListParams is set
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig("""
        SELECT RepEntity.*
          FROM RepEntity
         WHERE reString IN (?) 
    """, hasListParams = true, readOnly = true)) { _stmt ->
      _stmt.setArray(1, _stmt.getConnection().createArrayOrProxyArrayOf("TEXT", strList.toTypedArray()))
      // Rows are mapped in the same way as findAllAsync; duplicate strings in strList do not
      // duplicate rows, since IN matches each row at most once.
      _stmt.executeQueryAsyncKmp().useResults { _result ->
        _result.mapRows {
          val _tmp_rePrimaryKey = _result.getLong("rePrimaryKey")
          val _tmp_reLastChangedBy = _result.getLong("reLastChangedBy")
          val _tmp_reLastChangeTime = _result.getLong("reLastChangeTime")
          val _tmp_reNumField = _result.getInt("reNumField")
          val _tmp_reString = _result.getString("reString")
          val _tmp_reBoolean = _result.getBoolean("reBoolean")
          RepEntity().apply {
            this.rePrimaryKey = _tmp_rePrimaryKey
            this.reLastChangedBy = _tmp_reLastChangedBy
            this.reLastChangeTime = _tmp_reLastChangeTime
            this.reNumField = _tmp_reNumField
            this.reString = _tmp_reString
            this.reBoolean = _tmp_reBoolean
          }
        }
      }
    }
  }

  override suspend  
              // Two-argument MAX is SQLite's scalar form, giving the larger of the two bound ints,
              // for example 3 and 7 give 7, read back as a Long.
              fun sqliteOnlyFun(num1: Int, num2: Int): Long {
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig("SELECT MAX(?, ?)",
        readOnly = true)) { _stmt ->
      _stmt.setInt(1, num1)
      _stmt.setInt(2, num2)
      _stmt.executeQueryAsyncKmp().useResults { _result ->
        _result.mapNextRow(0L) {
          _result.getLong(1)
        }
      }
    }
  }

  override fun  
            // RepEntity is passed as the table the flow is tied to, and the block is the query
            // whose mapped list the flow emits.
            findAllAsFlow(): Flow<List<RepEntity>> {
    return _db.doorFlow(arrayOf("RepEntity")) {
        _db.prepareAndUseStatementAsync(PreparedStatementConfig("""
        SELECT * FROM RepEntity
    """, readOnly = true)) { _stmt ->
          _stmt.executeQueryAsyncKmp().useResults { _result ->
            _result.mapRows {
              val _tmp_rePrimaryKey = _result.getLong("rePrimaryKey")
              val _tmp_reLastChangedBy = _result.getLong("reLastChangedBy")
              val _tmp_reLastChangeTime = _result.getLong("reLastChangeTime")
              val _tmp_reNumField = _result.getInt("reNumField")
              val _tmp_reString = _result.getString("reString")
              val _tmp_reBoolean = _result.getBoolean("reBoolean")
              RepEntity().apply {
                this.rePrimaryKey = _tmp_rePrimaryKey
                this.reLastChangedBy = _tmp_reLastChangedBy
                this.reLastChangeTime = _tmp_reLastChangeTime
                this.reNumField = _tmp_reNumField
                this.reString = _tmp_reString
                this.reBoolean = _tmp_reBoolean
              }
            }
          }
        }
    }
  }

  override 
            fun findAllPaged(): PagingSource<Int, RepEntity> {
    // The paging source gets its rows from loadRows and its total from countRows, both over the
    // same inner SELECT.
    return object: DoorLimitOffsetPagingSource<RepEntity>(_db, arrayOf("RepEntity")) {
      override suspend fun loadRows(_limit: Int, _offset: Int): List<RepEntity> {
        // The base query is wrapped as _PagingData so LIMIT and OFFSET apply to it as a whole. For
        // example limit 20 and offset 40 return the 41st to 60th rows in database order; with no
        // ORDER BY that order is not fixed between pages.
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(
            """SELECT * FROM (
        SELECT * FROM RepEntity
    ) AS _PagingData LIMIT ? OFFSET ?""", readOnly = true)
        ) { _stmt -> 
          _stmt.setInt(1, _limit)
          _stmt.setInt(2, _offset)
          _stmt.executeQueryAsyncKmp().useResults { _result ->
            _result.mapRows {
              val _tmp_rePrimaryKey = _result.getLong("rePrimaryKey")
              val _tmp_reLastChangedBy = _result.getLong("reLastChangedBy")
              val _tmp_reLastChangeTime = _result.getLong("reLastChangeTime")
              val _tmp_reNumField = _result.getInt("reNumField")
              val _tmp_reString = _result.getString("reString")
              val _tmp_reBoolean = _result.getBoolean("reBoolean")
              RepEntity().apply {
                this.rePrimaryKey = _tmp_rePrimaryKey
                this.reLastChangedBy = _tmp_reLastChangedBy
                this.reLastChangeTime = _tmp_reLastChangeTime
                this.reNumField = _tmp_reNumField
                this.reString = _tmp_reString
                this.reBoolean = _tmp_reBoolean
              }
            }
          }
        }
      }

      /**
       * Counts over the same inner SELECT as loadRows so the total matches what is paged; the two
       * inner queries must be changed together.
       */
      override suspend fun countRows(): Int {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(
            """SELECT COUNT(*) FROM (
        SELECT * FROM RepEntity
    ) AS _PagingCount""", readOnly = true)
        ) { _stmt -> 
          _stmt.executeQueryAsyncKmp().useResults { _result ->
            _result.mapNextRow(0) {
              _result.getInt(1)
            }
          }
        }
      }
    }
  }
}
