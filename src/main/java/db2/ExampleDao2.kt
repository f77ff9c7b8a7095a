/*
 * Declares the reads and writes on ExampleEntity2, plus a join with ExampleLinkEntity and an
 * insert into that table. Most operations come as a blocking method and a suspend twin, and both
 * run the same SQL in ExampleDao2_JdbcImpl. Results come back as entities, primitives, a Flow over
 * the whole table or a PagingSource.
 */
package db2

import androidx.paging.PagingSource
import com.ustadmobile.door.DoorQuery
import kotlinx.coroutines.flow.Flow

abstract class ExampleDao2 {

    /**
     * Only insertAbort returns the inserted row's id; the ignore and upsert variants return
     * nothing.
     */
    abstract fun insertAbort(entity: ExampleEntity2): Long

    abstract fun insertIgnore(entity: ExampleEntity2)

    abstract fun insertUpsert(entity: ExampleEntity2)

    abstract fun findByUid(uid: Long): ExampleEntity2?

    abstract suspend fun findByUidAsync(uid: Long): ExampleEntity2?

    abstract suspend fun findByUidWithLinkEntityAsync(uid: Long): ExampleEntity2WithExampleLinkEntity?

    abstract fun countNumEntities(): Int

    abstract suspend fun countNumEntitiesAsync(): Int

    /**
     * Each delete and update that returns Int gives the number of rows changed.
     */
    abstract fun deleteList(deleteList: List<ExampleEntity2>): Int

    abstract suspend fun deleteListAsync(deleteList: List<ExampleEntity2>): Int

    abstract fun deleteSingle(entity: ExampleEntity2): Int

    abstract fun updateByParam(newName: String, num: Long): Int

    abstract suspend fun updateByParamAsync(newName: String, num: Long): Int

    abstract fun updateByParamNoReturn(newName: String, number: Long)

    abstract fun queryUsingArray(uidList: List<Long>): List<ExampleEntity2>

    /**
     * The rawQuery methods run whatever SQL the DoorQuery carries, so that query's columns must
     * fit the declared return type.
     */
    abstract fun rawQueryForList(query: DoorQuery): List<ExampleEntity2>

    abstract suspend fun rawQueryForListAsync(query: DoorQuery): List<ExampleEntity2>

    abstract fun rawQueryForListWithEmbeddedVals(query: DoorQuery): List<ExampleEntity2WithExampleLinkEntity>

    abstract fun rawQueryForSingleValue(query: DoorQuery): ExampleEntity2?

    abstract fun rawQueryWithArrParam(query: DoorQuery): List<ExampleEntity2>

    abstract suspend fun findByMinSomeNumber(minNumber: Long): List<ExampleEntity2>

    abstract fun queryAllAsFlow(): Flow<List<ExampleEntity2>>

    abstract suspend fun findAllWithRewardNumberAsList(minNumber: Int): List<ExampleEntity2>

    abstract fun findAllWithRewardNumberAsPagingSource(minNumber: Int): PagingSource<Int, ExampleEntity2>

    /**
     * Each of these single-result finders reads at most one row, because its SQL ends in LIMIT 1.
     * The variants differ in whether the declared result is nullable.
     */
    abstract fun findSingleNotNullableEntity(greaterThan: Int): ExampleEntity2

    abstract suspend fun findSingleNotNullableEntityAsync(greaterThan: Int): ExampleEntity2

    abstract fun findSingleNotNullablePrimitive(greaterThan: Int): Int

    abstract suspend fun findSingleNotNullablePrimitiveAsync(greaterThan: Int): Int

    abstract fun findSingleNullablePrimitive(greaterThan: Int): Int?

    abstract suspend fun findSingleNullablePrimitiveAsync(greaterThan: Long): Long?

    abstract suspend fun findWithNullableIntAsync(rewardsNum: Int?): ExampleEntity2?

    abstract fun findWithNullableParam(name: String?): List<ExampleEntity2>

    abstract fun insertFromSelectQuery(uid: Int): Int

}
