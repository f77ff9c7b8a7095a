/*
 * Declares the insert and query operations on ExampleEntity3 rows, in suspend, blocking and Flow
 * forms; every member is abstract, so all behaviour comes from the implementations.
 */
package db3

import kotlinx.coroutines.flow.Flow

abstract class ExampleEntity3Dao {

    abstract suspend fun insertAsync(exampleEntity3: ExampleEntity3): Long

    abstract fun insert(exampleEntity3: ExampleEntity3): Long

    abstract suspend fun insertDifferently(cardNumber: Int, name: String, time: Long)

    abstract suspend fun insertOutgoingReplication(entityUid: Long, destination: Long)

    abstract suspend fun findByUid(uid: Long): ExampleEntity3?

    abstract fun findByUidAsFlow(uid: Long): Flow<ExampleEntity3?>

    abstract suspend fun findAllWithCardNumAbove(minCardNum: Int): List<ExampleEntity3>
}
