/*
 * Wraps an ExampleDb3 as a repository whose DAOs are repository DAOs bound to a remote endpoint.
 * The endpoint, node id, HTTP client and context all come from the RepositoryConfig. Connectivity,
 * remote node id, client state and closing go to a RepositoryHelper built from the wrapped db and
 * that config. Invalidation tracking and the name come from the unwrapped database, while each
 * repository DAO gets the wrapped db, this repository and the wrapped db's own DAO. Table creation
 * and clearing throw.
 */
package db3

import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.RepositoryConfig
import com.ustadmobile.door.RepositoryHelper
import com.ustadmobile.door.replication.DoorRepositoryReplicationClient
import com.ustadmobile.door.room.InvalidationTracker

import io.ktor.client.HttpClient

import kotlinx.coroutines.flow.Flow

/**
 * Door Database Repository for ExampleDb3. Each DAO accessor returns the matching repository DAO,
 * created lazily on first use. Table creation and clearing are not supported on a repository.
 */
@Suppress("LocalVariableName", "unused", "LeakingThis", "RedundantVisibilityModifier",
    "CanBePrimaryConstructorProperty", "RedundantSuppression", "RedundantUnitReturnType")
public class ExampleDb3_Repo(
    override val db: ExampleDb3,
    dbUnwrapped: ExampleDb3,
    override val config: RepositoryConfig
) : ExampleDb3(), DoorDatabaseRepository {

    /**
     * Unwrapped database, read only for the name and the invalidation tracker; the repository DAOs
     * get db instead.
     */
    private val _db: ExampleDb3 = dbUnwrapped

    /**
     * One instance serves connectivity status, remote node id lookups, client state and close, so
     * all of them see the same state.
     */
    val _repositoryHelper: RepositoryHelper = RepositoryHelper(db, config)

    /**
     * _httpClient - shortcut to the config's HTTP client, passed to each DAO repository.
     */
    val _httpClient: HttpClient
        get() = config.httpClient

    private val _endpoint: String
        get() = config.endpoint

    val clientId: Long
        get() = config.nodeId

    val context: Any
        get() = config.context

    override val dbName: String
        get() = "Repository for [$_db] - ${config.endpoint}"

    override val invalidationTracker: InvalidationTracker
        get() = _db.invalidationTracker

    override var connectivityStatus: Int
        get() = _repositoryHelper.connectivityStatus
        set(value) {
            _repositoryHelper.connectivityStatus = value
        }

    /**
     * Both delegate to the helper; the OrFake form always returns a non-null Long, even where the
     * OrNull form would give null.
     */
    override fun remoteNodeIdOrNull(): Long? = _repositoryHelper.remoteNodeIdOrNull()

    override fun remoteNodeIdOrFake(): Long = _repositoryHelper.remoteNodeIdOrFake()

    override val clientState: Flow<DoorRepositoryReplicationClient.ClientState>
        get() = _repositoryHelper.clientState

    /**
     * Fixed at 1 here rather than read from the wrapped database.
     */
    override val dbVersion: Int
        get() = 1

    override fun clearAllTables() {
        throw IllegalStateException("Cannot use a repository to clearAllTables!")
    }

    /**
     * Built once on the first read of exampleEntity3Dao, and every later read returns that same
     * instance. The other DAO fields below follow the same pattern.
     */
    private val _ExampleEntity3Dao: ExampleEntity3Dao_Repo by lazy {
        ExampleEntity3Dao_Repo(db, this, db.exampleEntity3Dao, _httpClient, clientId,
            _endpoint)
    }

    override val exampleEntity3Dao: ExampleEntity3Dao
        get() = _ExampleEntity3Dao

    private val _DiscussionPostDao: DiscussionPostDao_Repo by lazy {
        DiscussionPostDao_Repo(db, this, db.discussionPostDao, _httpClient, clientId,
            _endpoint)
    }

    override val discussionPostDao: DiscussionPostDao
        get() = _DiscussionPostDao

    private val _MemberDao: MemberDao_Repo by lazy {
        MemberDao_Repo(db, this, db.memberDao, _httpClient, clientId,
            _endpoint)
    }

    override val memberDao: MemberDao
        get() = _MemberDao

    private val _BadgeDao: BadgeDao_Repo by lazy {
        BadgeDao_Repo(db, this, db.badgeDao, _httpClient, clientId,
            _endpoint)
    }

    override val badgeDao: BadgeDao
        get() = _BadgeDao

    private val _StatementEntityDao: StatementEntityDao_Repo by lazy {
        StatementEntityDao_Repo(db, this, db.statementEntityDao, _httpClient, clientId,
            _endpoint)
    }

    override val statementEntityDao: StatementEntityDao
        get() = _StatementEntityDao

    override fun createAllTables(): List<String> = throw IllegalStateException("Cannot use a repository to createAllTables!")

    /**
     * Closes only the helper; this method closes neither db nor the unwrapped database.
     */
    override fun close() {
        _repositoryHelper.close()
    }

    companion object {

        const val _DB_NAME = "ExampleDb3"

    }
}
