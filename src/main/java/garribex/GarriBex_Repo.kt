/*
 * Presents a GarriBex database as a remote-backed repository built from a RepositoryConfig. The
 * node id, endpoint, HTTP client and context are read from the config on each access. Client
 * state, connectivity status, remote node ids and closing are handed to a single RepositoryHelper.
 * RepDao and RepWithAttachmentDao are wrapped in lazily created _Repo classes, while
 * compositePkDao throws, and table creation or clearing is refused because a repository does not
 * own the schema.
 */
package garribex

import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.RepositoryConfig
import com.ustadmobile.door.RepositoryHelper
import com.ustadmobile.door.replication.DoorRepositoryReplicationClient
import com.ustadmobile.door.room.InvalidationTracker
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.Flow

class GarriBex_Repo(
        override val `db`: GarriBex,
        dbUnwrapped: GarriBex,
        override val `config`: RepositoryConfig
)
    : GarriBex(), DoorDatabaseRepository {

    /**
     * Kept apart from db so the name and invalidation tracker come from the unwrapped database.
     */
    private val `_db`: GarriBex = dbUnwrapped

    val `context`: Any
        get() = config.context

    private val `_endpoint`: String
        get() = config.endpoint
    
    val `_httpClient`: HttpClient
        get() = config.httpClient

    val clientId: Long
        get() = config.nodeId

    override val `dbName`: String 
        get() = "Repository for [${_db}] - ${config.endpoint}"

    override val `clientState`: Flow<DoorRepositoryReplicationClient.ClientState>
        get() = _repositoryHelper.clientState

    override val invalidationTracker: InvalidationTracker get() = _db.invalidationTracker

    override val `dbVersion`: Int
        get() = 1

    
    /**
     * Built once at construction from db and config; client state, connectivity, remote node ids
     * and close all go through this same instance.
     */
    val `_repositoryHelper` = RepositoryHelper(`db`, config)

    override fun createAllTables() : List<String> {
        throw IllegalStateException("Cannot use a repository to createAllTables!")
    }

    override fun clearAllTables(){
        throw IllegalStateException("Cannot use a repository to clearAllTables!")
    }

    override fun `close`(){
        _repositoryHelper.close()
    }

    override fun `remoteNodeIdOrNull`() = _repositoryHelper.remoteNodeIdOrNull()

    override fun `remoteNodeIdOrFake`() = _repositoryHelper.remoteNodeIdOrFake()

    override var `connectivityStatus`: Int
        get() = _repositoryHelper.connectivityStatus
        set(value) {
            _repositoryHelper.connectivityStatus = value
        }

    override val `repDao`: RepDao
        get() = _RepDao

    /**
     * Throws on access rather than returning the plain DAO from db.
     */
    override val `compositePkDao`: CompositePkDao
        get() = throw IllegalStateException("CompositePkDao is not annotated with @Repository")


    /**
     * Created on first access to repDao, so the HTTP client, node id and endpoint are read from
     * config only at that point.
     */
    private val _RepDao: RepDao_Repo by lazy {
        RepDao_Repo(this.`db`, this, this.`db`.repDao, _httpClient, this.clientId, _endpoint)
    }

    override val `repWithAttachmentDao`: RepWithAttachmentDao
        get() = _RepWithAttachmentDao


    private val _RepWithAttachmentDao: RepWithAttachmentDao_Repo by lazy {
        RepWithAttachmentDao_Repo(this.`db`, this, this.`db`.repWithAttachmentDao, _httpClient, this.clientId, _endpoint)
    }

    companion object {

        const val _DB_NAME = "GarriBex"
    }
}
