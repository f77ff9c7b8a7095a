/*
 * Declares the operations on ExampleSyncableEntity: single, list and async inserts that return
 * Long ids, an async update, and lookups by uid, name or a list of numbers. It also has a join
 * returning rows with an embedded OtherSyncableEntity, a number update by uid, a nullable SyncNode
 * getter and an insert-from-select taking a name and the publik flag. Subclasses supply the SQL.
 */
package db2

import com.ustadmobile.door.SyncNode

abstract class ExampleSyncableDao {

    abstract fun insert(syncableEntity: ExampleSyncableEntity): Long

    abstract fun insertList(syncableEntityList: List<ExampleSyncableEntity>)

    abstract suspend fun insertAndReturnList(entities: List<ExampleSyncableEntity>): List<Long>

    abstract suspend fun insertAsync(syncableEntity: ExampleSyncableEntity): Long

    abstract suspend fun updateAsync(exampleSyncableEntity: ExampleSyncableEntity)

    abstract fun findAll(): List<ExampleSyncableEntity>

    abstract suspend fun findByListParam(numberList: List<Long>): List<ExampleSyncableEntity>

    abstract fun findByUid(uid: Long): ExampleSyncableEntity?

    abstract fun findByName(name: String?): ExampleSyncableEntity?

    abstract fun findAllWithOtherByUid(): List<ExampleSyncableEntityWithOtherSyncableEntity>

    abstract fun updateNumberByUid(uid: Long, newNumber: Long)

    abstract suspend fun findOneFromWeb(): ExampleSyncableEntity?

    abstract suspend fun findOneValue(): Int

    abstract fun getSyncNode(): SyncNode?

    abstract fun insertFromSelectQuery(name: String?, publik: Boolean)

}
