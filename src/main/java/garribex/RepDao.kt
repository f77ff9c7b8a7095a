/*
 * Declares the operations on RepEntity rows and DoorNode records in blocking, suspend, Flow and
 * PagingSource forms; RepDao_Repo implements it by passing every call on to another RepDao.
 */
package garribex

import androidx.paging.PagingSource
import com.ustadmobile.door.entities.DoorNode
import kotlinx.coroutines.flow.Flow

interface RepDao {

    suspend fun insertDoorNodeAsync(node: DoorNode)

    fun insertDoorNode(node: DoorNode)

    suspend fun insertAsync(repEntity: RepEntity): Long

    fun insert(repEntity: RepEntity): Long

    fun insertList(repEntityList: List<RepEntity>)

    suspend fun insertHttp(entity: RepEntity): Long

    fun interfaceInsertFun(entity: RepEntity)

    fun update(repEntity: RepEntity)

    suspend fun updateAsync(repEntity: RepEntity)

    fun countEntities(): Int

    fun findByUid(uid: Long): RepEntity?

    suspend fun findByUidAsync(uid: Long): RepEntity?

    suspend fun findAllAsync(): List<RepEntity>

    suspend fun selectSyncNodeId(): Long

    suspend fun findInStringList(strList: List<String>): List<RepEntity>

    suspend fun sqliteOnlyFun(num1: Int, num2: Int): Long

    fun findAllAsFlow(): Flow<List<RepEntity>>

    /**
     * The paging source addresses its pages with Int keys.
     */
    fun findAllPaged(): PagingSource<Int, RepEntity>
}
