/*
 * Serves ExampleDatabase2 as a repository that pairs the local database with a remote endpoint,
 * taken from RepositoryConfig. A RepositoryHelper tracks connectivity, client state and the remote
 * node id. DAO getters return lazily built repository DAOs that share the database, this
 * repository, the HTTP client, node id and endpoint. DAOs with no repository variant, and the
 * table-creation and table-clearing calls, throw IllegalStateException instead.
 */
package db2

import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.RepositoryConfig
import com.ustadmobile.door.RepositoryHelper
import com.ustadmobile.door.replication.DoorRepositoryReplicationClient
import com.ustadmobile.door.room.InvalidationTracker
import com.ustadmobile.door.room.RoomDatabase
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.Flow

/**
 * Repository implementation of ExampleDatabase2
 */
@Suppress("DuplicatedCode")
class ExampleDatabase2_Repo constructor(
    override val db: ExampleDatabase2,
    dbUnwrapped: ExampleDatabase2,
    override val config: RepositoryConfig
) : ExampleDatabase2(), DoorDatabaseRepository {

    /**
     * Getters read from config on each access, so a changed config value shows up at once.
     */
    val context: Any
        get() = config.context

    private val _endpoint: String
        get() = config.endpoint

    val _httpClient: HttpClient
        get() = config.httpClient

    val clientId: Long
        get() = config.nodeId

    override val dbName: String
        get() = "Repository for [${_db}] - ${config.endpoint}"

    /**
     * Both get and set go to the helper, which holds the actual state.
     */
    override var connectivityStatus: Int
        get() = _repositoryHelper.connectivityStatus
        set(value) {
            _repositoryHelper.connectivityStatus = value
        }

    override val clientState: Flow<DoorRepositoryReplicationClient.ClientState>
        get() = _repositoryHelper.clientState

    @Suppress("PropertyName")
    val _repositoryHelper = RepositoryHelper(db, config)

    /**
     * Kept apart from db so the invalidation tracker and dbName come from the unwrapped database.
     */
    private val _db: ExampleDatabase2 = dbUnwrapped

    override fun clearAllTables() {
        throw IllegalStateException("Cannot use a repository to clearAllTables!")
    }

    /**
     * Closes only the helper; neither database is closed here.
     */
    override fun close() {
        _repositoryHelper.close()
    }

    override val invalidationTracker: InvalidationTracker
        get() = _db.invalidationTracker


    override fun remoteNodeIdOrNull(): Long? = _repositoryHelper.remoteNodeIdOrNull()

    override fun remoteNodeIdOrFake(): Long = _repositoryHelper.remoteNodeIdOrFake()

    override fun createAllTables(): List<String> {
        throw IllegalStateException("Cannot use a repository to createAllTables!")
    }

    override val dbVersion: Int
        get() = 2

    /**
     * Made on first use and then reused, so every call returns the same instance.
     */
    private val _ExampleSyncableDao: ExampleSyncableDao_Repo by lazy {
        ExampleSyncableDao_Repo(
            db, this, db.exampleSyncableDao(), _httpClient, clientId, _endpoint
        )
    }

    override fun exampleSyncableDao(): ExampleSyncableDao = _ExampleSyncableDao

    /**
     * Throws on each call, since only some DAOs have a repository variant here.
     */
    override fun exampleDao2(): ExampleDao2 {
        throw IllegalStateException("ExampleDao2 is not annotated with @Repository")
    }

    override fun exampleLinkedEntityDao(): ExampleLinkEntityDao {
        throw IllegalStateException("ExampleLinkEntityDao is not annotated with @Repository")
    }

    override fun examlpeDaoWithInterface(): ExampleDaoWithInterface {
        throw IllegalStateException("ExampleDaoWithInterface is not annotated with @Repository")
    }

    override fun exampleEntityPkIntDao(): ExampleEntityPkIntDao {
        throw IllegalStateException("ExampleEntityPkIntDao is not annotated with @Repository")
    }

    private val _AccessGrantDao: AccessGrantDao_Repo by lazy {
        AccessGrantDao_Repo(
            db, this, db.accessGrantDao(), _httpClient, clientId, _endpoint
        )
    }

    override fun accessGrantDao(): AccessGrantDao = _AccessGrantDao

    companion object {
        const val _DB_NAME = "ExampleDatabase2"
    }

}
