/*
 * Implements ExampleDao2 with JDBC on the given RoomDatabase. Each query method passes its SQL and
 * a readOnly flag to prepareAndUseStatement or its async twin. That call hands the prepared
 * statement to a per-query helper, which binds the parameters and reads the rows. Inserts instead
 * go through three adapters created with the instance. Counts of changed rows leave the helpers
 * through a Ref.IntRef. The Flow and PagingSource methods keep their SQL in blocks that run again
 * whenever they are invoked.
 */
package db2

import androidx.paging.PagingSource
import com.ustadmobile.door.DoorQuery
import com.ustadmobile.door.EntityInsertionAdapter
import com.ustadmobile.door.PreparedStatementConfig
import com.ustadmobile.door.ext.prepareAndUseStatement
import com.ustadmobile.door.ext.prepareAndUseStatementAsync
import com.ustadmobile.door.flow.doorFlow
import com.ustadmobile.door.paging.DoorLimitOffsetPagingSource
import com.ustadmobile.door.room.RoomDatabase
import kotlinx.coroutines.flow.Flow

import kotlin.jvm.internal.Ref

@Suppress("LocalVariableName")
public class ExampleDao2_JdbcImpl(
  public val _db: RoomDatabase
) : ExampleDao2() {
  /**
   * Created once per instance and reused for every insert; abort, ignore and upsert each have
   * their own adapter.
   */
  public val _insertAdapterExampleEntity2_abort: EntityInsertionAdapter<ExampleEntity2> =
      InsertAdapterExampleEntity2Abort(_db)

  public val _insertAdapterExampleEntity2_ignore: EntityInsertionAdapter<ExampleEntity2> =
      InsertAdapterExampleEntity2Ignore(_db)

  public val _insertAdapterExampleEntity2_upsert: EntityInsertionAdapter<ExampleEntity2> =
      InsertAdapterExampleEntity2Upsert(_db)

  public override fun insertAbort(entity: ExampleEntity2): Long {
    // insertAndReturnId yields the new row's id, which is passed back. insertIgnore and
    // insertUpsert call insert and return nothing.
    return _insertAdapterExampleEntity2_abort.insertAndReturnId(entity)
  }

  public override fun insertIgnore(entity: ExampleEntity2) {
    _insertAdapterExampleEntity2_ignore.insert(entity)
  }

  public override fun insertUpsert(entity: ExampleEntity2) {
    _insertAdapterExampleEntity2_upsert.insert(entity)
  }

  public override fun findByUid(uid: Long): ExampleEntity2? {
    val _sql = "SELECT * FROM ExampleEntity2 WHERE uid = ?"
    // readOnly = true marks a SELECT; every UPDATE, DELETE and INSERT statement in this class
    // passes readOnly = false.
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      FindByUidQuery(uid).invoke(_stmt)
    }
  }

  public override suspend fun findByUidAsync(uid: Long): ExampleEntity2? {
    val _sql = "SELECT * FROM ExampleEntity2 WHERE uid = ?"
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      FindByUidAsyncQuery(uid).invoke(_stmt)
    }
  }

  public override suspend fun findByUidWithLinkEntityAsync(uid: Long): ExampleEntity2WithExampleLinkEntity? {
    // The LEFT JOIN keeps an ExampleEntity2 that has no ExampleLinkEntity whose fkValue equals its
    // uid, so the result's link may be null.
    val _sql =
        "SELECT ExampleEntity2.*, ExampleLinkEntity.* FROM ExampleEntity2 LEFT JOIN ExampleLinkEntity ON ExampleEntity2.uid = ExampleLinkEntity.fkValue WHERE ExampleEntity2.uid = ?"
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      FindByUidWithLinkEntityAsyncQuery(uid).invoke(_stmt)
    }
  }

  public override fun countNumEntities(): Int {
    val _sql = "SELECT COUNT(*) FROM ExampleEntity2"
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      CountNumEntitiesStatement.invoke(_stmt)
    }
  }

  public override suspend fun countNumEntitiesAsync(): Int {
    val _sql = "SELECT COUNT(*) FROM ExampleEntity2"
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      countNumEntitiesAsync(_stmt)
    }
  }

  public override fun deleteList(deleteList: List<ExampleEntity2>): Int {
    // The helper records the deleted-row count in this IntRef, since the lambda's own result is
    // dropped. The ref starts at 0, so 0 comes back unless the helper records deletions.
    val _numChanges = Ref.IntRef()
    val _sql = "DELETE FROM ExampleEntity2 WHERE uid = ?"
    _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = false)) { _stmt ->
      DeleteListStatement(deleteList, _numChanges).invoke(_stmt)
    }
    return _numChanges.element
  }

  public override suspend fun deleteListAsync(deleteList: List<ExampleEntity2>): Int {
    val _numChanges = Ref.IntRef()
    val _sql = "DELETE FROM ExampleEntity2 WHERE uid = ?"
    _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, readOnly = false)) { _stmt ->
      deleteListAsync(_stmt, deleteList, _numChanges)
    }
    return _numChanges.element
  }

  public override fun deleteSingle(entity: ExampleEntity2): Int {
    val _numChanges = Ref.IntRef()
    val _sql = "DELETE FROM ExampleEntity2 WHERE uid = ?"
    _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = false)) { _stmt ->
      DeleteSingleStatement(entity, _numChanges).invoke(_stmt)
    }
    return _numChanges.element
  }

  public override fun updateByParam(newName: String, num: Long): Int {
    // Renames every row whose someNumber equals num and returns the helper's row count. For
    // example, three rows with someNumber 5 and num 5 give 3.
    val _sql = "UPDATE ExampleEntity2 SET name = ? WHERE someNumber = ?"
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = false)) { _stmt ->
      UpdateByParam(newName, num).invoke(_stmt)
    }
  }

  public override suspend fun updateByParamAsync(newName: String, num: Long): Int {
    val _sql = "UPDATE ExampleEntity2 SET name = ? WHERE someNumber = ?"
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, readOnly = false)) { _stmt ->
      UpdateByParamAsync(newName, num).invoke(_stmt)
    }
  }

  /**
   * Same UPDATE as updateByParam; the row count is dropped.
   */
  public override fun updateByParamNoReturn(newName: String, number: Long) {
    val _sql = "UPDATE ExampleEntity2 SET name = ? WHERE someNumber = ?"
    _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = false)) { _stmt ->
      UpdateByParamNoReturn(newName, number).invoke(_stmt)
    }
  }

  public override fun queryUsingArray(uidList: List<Long>): List<ExampleEntity2> {
    val _sql = "SELECT * FROM ExampleEntity2 WHERE uid IN (?)"
    // hasListParams = true tells PreparedStatementConfig that the single ? in IN (?) takes a whole
    // list, for example uidList [1, 2, 3].
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, hasListParams = true, readOnly = true)) { _stmt ->
      QueryUsingArrayStatement(uidList).invoke(_stmt)
    }
  }

  public override fun rawQueryForList(query: DoorQuery): List<ExampleEntity2> {
    // The SQL comes from the caller's DoorQuery. The helper gets both the query and this DAO.
    return _db.prepareAndUseStatement(PreparedStatementConfig(query.sql, readOnly = true)) { _stmt ->
      RawQueryForListStatement(query, this).invoke(_stmt)
    }
  }

  public override suspend fun rawQueryForListAsync(query: DoorQuery): List<ExampleEntity2> {
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(query.sql, readOnly = true)) { _stmt ->
      rawQueryForListAsync(_stmt, query, this)
    }
  }

  public override fun rawQueryForListWithEmbeddedVals(query: DoorQuery): List<ExampleEntity2WithExampleLinkEntity> {
    return _db.prepareAndUseStatement(PreparedStatementConfig(query.sql, readOnly = true)) { _stmt ->
      RawQueryForListWithEmbeddedVals(query, this).invoke(_stmt)
    }
  }

  public override fun rawQueryForSingleValue(query: DoorQuery): ExampleEntity2? {
    return _db.prepareAndUseStatement(PreparedStatementConfig(query.sql, readOnly = true)) { _stmt ->
      RawQueryForSingleValue(query, this).invoke(_stmt)
    }
  }

  public override fun rawQueryWithArrParam(query: DoorQuery): List<ExampleEntity2> {
    // Like rawQueryForList, but flagged hasListParams so the DoorQuery may bind a list to a
    // placeholder.
    return _db.prepareAndUseStatement(PreparedStatementConfig(query.sql, hasListParams = true, readOnly = true)) { _stmt ->
      RawQueryWithArrParam(query, this).invoke(_stmt)
    }
  }

  public override suspend fun findByMinSomeNumber(minNumber: Long): List<ExampleEntity2> {
    val _sql = "SELECT * FROM ExampleEntity2 WHERE someNumber >= ?"
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      FindByMinSomeNumberQuery(minNumber).invoke(_stmt)
    }
  }

  public override fun queryAllAsFlow(): Flow<List<ExampleEntity2>> {
    // doorFlow is given the table the query reads, ExampleEntity2, and a block that runs the full
    // SELECT each time it is invoked. Each emission is the whole table as a list.
    return _db.doorFlow(arrayOf("ExampleEntity2")) {
      _db.prepareAndUseStatementAsync(PreparedStatementConfig("SELECT * FROM ExampleEntity2", readOnly = true)) { _stmt ->
        allAsFlowQuery(_stmt)
      }
    }
  }

  public override suspend fun findAllWithRewardNumberAsList(minNumber: Int): List<ExampleEntity2> {
    val _sql = "SELECT * FROM ExampleEntity2 WHERE rewardsCardNumber >= ?"
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      findAllWithRewardNumberAsListQuery(_stmt, minNumber)
    }
  }

  public override fun findAllWithRewardNumberAsPagingSource(minNumber: Int): PagingSource<Int, ExampleEntity2> {
    // The paging source is given ExampleEntity2 as the table it reads. It supplies two queries:
    // loadRows for one page and countRows for the total.
    return object: DoorLimitOffsetPagingSource<ExampleEntity2>(_db, arrayOf("ExampleEntity2")) {
      override suspend fun loadRows(_limit: Int, _offset: Int): List<ExampleEntity2> {
        // The filtered query is wrapped as a subquery so that LIMIT and OFFSET apply to its
        // result. For example, minNumber 5, limit 20 and offset 40 return the 41st to 60th rows
        // whose rewardsCardNumber is at least 5, in the database's order.
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(
            "SELECT * FROM (SELECT * FROM ExampleEntity2 WHERE rewardsCardNumber >= ?) AS _PagingData LIMIT ? OFFSET ?",
            readOnly = true)
        ) { _stmt ->
          loadRewardNumberPageQuery(_stmt, minNumber, _limit, _offset)
        }
      }

      override suspend fun countRows(): Int {
        // Counts the same subquery, so the total covers exactly the rows the pages are drawn from.
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(
            "SELECT COUNT(*) FROM (SELECT * FROM ExampleEntity2 WHERE rewardsCardNumber >= ?) AS _PagingCount",
            readOnly = true)
        ) { _stmt ->
          countRewardNumberQuery(_stmt, minNumber)
        }
      }
    }
  }

  public override fun findSingleNotNullableEntity(greaterThan: Int): ExampleEntity2 {
    // LIMIT 1 keeps a single row. With no ORDER BY, the database decides which matching row that
    // is.
    val _sql = "SELECT * FROM ExampleEntity2 WHERE someNumber > ? LIMIT 1"
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      FindSingleNotNullableEntityStatementQuery(greaterThan).invoke(_stmt)
    }
  }

  public override suspend fun findSingleNotNullableEntityAsync(greaterThan: Int): ExampleEntity2 {
    val _sql = "SELECT * FROM ExampleEntity2 WHERE someNumber > ? LIMIT 1"
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      FindSingleNotNullableEntityAsyncQuery(greaterThan).invoke(_stmt)
    }
  }

  public override fun findSingleNotNullablePrimitive(greaterThan: Int): Int {
    val _sql = "SELECT someNumber FROM ExampleEntity2 WHERE someNumber > ? LIMIT 1"
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      FindSingleNotNullablePrimitiveStatementQuery(greaterThan).invoke(_stmt)
    }
  }

  public override suspend fun findSingleNotNullablePrimitiveAsync(greaterThan: Int): Int {
    val _sql = "SELECT someNumber FROM ExampleEntity2 WHERE someNumber > ? LIMIT 1"
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      FindSingleNotNullablePrimitiveAsyncQuery(greaterThan).invoke(_stmt)
    }
  }

  public override fun findSingleNullablePrimitive(greaterThan: Int): Int? {
    // Selects rewardsCardNumber, a column that may be NULL, which the nullable Int return allows
    // for.
    val _sql = "SELECT rewardsCardNumber FROM ExampleEntity2 WHERE someNumber > ? LIMIT 1"
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      FindSingleNullablePrimitiveStatement(greaterThan).invoke(_stmt)
    }
  }

  public override suspend fun findSingleNullablePrimitiveAsync(greaterThan: Long): Long? {
    val _sql = "SELECT someNumber FROM ExampleEntity2 WHERE someNumber > ? LIMIT 1"
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      FindSingleNullablePrimitiveAsyncStatement(greaterThan).invoke(_stmt)
    }
  }

  public override suspend fun findWithNullableIntAsync(rewardsNum: Int?): ExampleEntity2? {
    // Both placeholders take rewardsNum: a null matches the rows without a card number.
    val _sql =
        "SELECT * FROM ExampleEntity2 WHERE rewardsCardNumber = ? OR (? IS NULL AND rewardsCardNumber IS NULL)"
    // Example: rewardsNum 7 binds 7 to both placeholders. Since ? IS NULL is then false, only rows
    // with card number 7 match.
    return _db.prepareAndUseStatementAsync(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      FindWithNullableIntAsyncStatement(rewardsNum).invoke(_stmt)
    }
  }

  public override fun findWithNullableParam(name: String?): List<ExampleEntity2> {
    // Unlike findWithNullableIntAsync, this SQL has only an equality test, with no IS NULL branch.
    val _sql = "SELECT * FROM ExampleEntity2 WHERE name = ?"
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = true)) { _stmt ->
      FindWithNullableParamStatement(name).invoke(_stmt)
    }
  }

  public override fun insertFromSelectQuery(uid: Int): Int {
    // Links the ExampleEntity2 with this uid to a new ExampleLinkEntity of the same key.
    val _sql =
        "INSERT INTO ExampleLinkEntity (eeUid, fkValue) SELECT uid AS eeUid, uid AS fkValue FROM ExampleEntity2 WHERE uid = ?"
    // Returns the helper's count of inserted rows: one per ExampleEntity2 with this uid, or 0 if
    // there is none.
    return _db.prepareAndUseStatement(PreparedStatementConfig(_sql, readOnly = false)) { _stmt ->
      InsertFromSelectQueryStatement(uid).invoke(_stmt)
    }
  }
}
