/*
 * Concrete AccessGrantDao holding the database, repository, local DAO, HTTP client, client id and
 * endpoint, with no overrides.
 */
package db2

import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.room.RoomDatabase

import io.ktor.client.HttpClient

class AccessGrantDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: AccessGrantDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
) : AccessGrantDao()
