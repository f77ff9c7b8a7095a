/*
 * Declares insert and lookups for StatementEntity rows, which are found by the pair uidHi and
 * uidLo, in suspend and Flow forms.
 */
package db3

import kotlinx.coroutines.flow.Flow

abstract class StatementEntityDao {

    abstract suspend fun insertAsync(entity: StatementEntity)

    abstract suspend fun findAllAsync(): List<StatementEntity>

    abstract fun findByUidAsFlow(uidHi: Long, uidLo: Long): Flow<StatementEntity?>

    abstract suspend fun findByUidAsync(uidHi: Long, uidLo: Long): StatementEntity?
}
