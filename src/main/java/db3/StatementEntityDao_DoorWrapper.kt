/*
 * Stamps each inserted StatementEntity with the current time in lct and then passes it to the
 * wrapped dao; every read call is forwarded unchanged to that dao.
 */
package db3

import com.ustadmobile.door.room.RoomDatabase
import com.ustadmobile.door.util.systemTimeInMillis

import kotlinx.coroutines.flow.Flow

public class StatementEntityDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: StatementEntityDao,
) : StatementEntityDao() {

    override suspend fun insertAsync(entity: StatementEntity) {
        // The stamp overwrites any lct value the caller set before the insert.
        entity.lct = systemTimeInMillis()
        _dao.insertAsync(entity)
    }

    override suspend fun findAllAsync(): List<StatementEntity> = _dao.findAllAsync()

    override fun findByUidAsFlow(uidHi: Long, uidLo: Long): Flow<StatementEntity?> =
        _dao.findByUidAsFlow(uidHi, uidLo)

    override suspend fun findByUidAsync(uidHi: Long, uidLo: Long): StatementEntity? =
        _dao.findByUidAsync(uidHi, uidLo)

}
