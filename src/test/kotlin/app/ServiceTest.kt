/*
 * Starts a real Netty server running doorServerModule over server databases in a temporary
 * directory, seeds one member, a root post and three replies, and talks to the server over HTTP
 * with a CIO client. Requests go out either raw or through an ExampleDb3 repository backed by a
 * local SQLite file. The tests check DAO answers sent over HTTP, the node id and paging headers,
 * and refusals for a missing node id, wrong auth or an old version. They also cover the
 * replication routes, repository fallback once the server stops, and both main entry points. setUp
 * and tearDown run around every test, so each test gets a fresh server and fresh data.
 */
package app

import androidx.paging.PagingSource
import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.RepositoryConfig
import com.ustadmobile.door.log.NapierDoorLogger
import com.ustadmobile.door.message.DoorMessage
import com.ustadmobile.door.message.DoorMessageCallback
import com.ustadmobile.door.replication.DoorReplicationEntity
import db3.Badge
import db3.DiscussionPost
import db3.ExampleDb3_DoorWrapper
import db3.ExampleDb3_JdbcImpl
import db3.ExampleDb3_Repo
import db3.ExampleEntity3
import db3.Member
import db3.StatementEntity
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.sqlite.SQLiteDataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ServiceTest {

    /**
     * JUnit supplies a new directory for each test; it holds the server data and any client
     * database files.
     */
    @TempDir
    lateinit var tempDir: File

    /**
     * ignoreUnknownKeys lets responses carry fields the local classes lack; encodeDefaults makes
     * pushed entities include every field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val logger = NapierDoorLogger()
    /**
     * Binding port 0 makes the OS pick a free port; the socket is then closed so the server can
     * take that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val base = "http://localhost:$port"
    private lateinit var databases: ServerDatabases
    private lateinit var server: ApplicationEngine
    private lateinit var client: HttpClient
    /**
     * insertPosts fills these with the root post's key and the three reply keys, in insertion
     * order.
     */
    private var postUid = 0L
    private var replyUids = listOf<Long>()

    @BeforeEach
    fun setUp() {
        // Server data goes under tempDir/server, with null passed where a PostgreSQL URL could go.
        databases = openServerDatabases(ServerSettings(port, File(tempDir, "server"), null, 1L), logger)
        // The server starts before seeding, and setUp blocks on insertPosts, so every test begins
        // with the rows in place.
        server = embeddedServer(Netty, port = port) { doorServerModule(databases, logger) }.start()
        client = HttpClient(CIO)
        runBlocking { insertPosts() }
    }

    /**
     * Inserts member 10, a root post by member 10 and three replies to it. Only the first reply is
     * by member 10; the others use poster 0, which matches no seeded member. Lookups by that
     * member's name therefore expect exactly the root and "Reply 1".
     */
    private suspend fun insertPosts() {
        val db3 = databases.exampleDb3
        db3.memberDao.insertAsync(Member().apply { memberUid = 10; firstName = "Ann"; lastName = "Poster" })
        val rootUid = db3.discussionPostDao.insertAsync(DiscussionPost().apply { postTitle = "Root"; posterMemberUid = 10 })
        postUid = rootUid
        replyUids = (1..3).map { i ->
            db3.discussionPostDao.insertAsync(DiscussionPost().apply {
                postTitle = "Reply $i"; postReplyToPostUid = rootUid; posterMemberUid = if(i == 1) 10 else 0
            })
        }
    }

    /**
     * Closes the client, stops the server with no grace period or timeout, and only then closes
     * the databases, once no route can still reach them.
     */
    @AfterEach
    fun tearDown() {
        client.close()
        server.stop(0, 0)
        databases.close()
    }

    /**
     * Sends node id 2 unless told otherwise. Passing null omits the header, which the refusal test
     * relies on; any extra headers are added after it.
     */
    private suspend fun get(path: String, nodeId: Long? = 2, vararg headers: Pair<String, String>): HttpResponse =
        client.get("$base/$path") {
            nodeId?.also { header("door-node-id", it.toString()) }
            headers.forEach { header(it.first, it.second) }
        }

    private suspend fun HttpResponse.message() = json.decodeFromString(DoorMessage.serializer(), bodyAsText())

    /**
     * Keeps the entities of table 543 and reads their postTitle. The !! fails the test if a title
     * is missing, and the set ignores order.
     */
    private fun DoorMessage.titles() = entities.filter { it.tableId == 543 }
        .map { it.entityJsonObj["postTitle"]!!.jsonPrimitive.content }.toSet()

    @Test
    fun exampleDb3HttpCallsAnswerWithTheDaoRows() = runBlocking {
        val replies = get("ExampleDb3/DiscussionPostDao/findAllRepliesWithPosterMember?postUid=$postUid")
        // The response names the server's own node, 1, not the caller's 2.
        assertEquals("1", replies.headers["door-node-id"])
        val message = replies.message()
        assertEquals(setOf("Reply 1", "Reply 2", "Reply 3"), message.titles())
        // Table 544 entities carry the poster's firstName; only one appears because replies 2 and
        // 3 have poster 0.
        assertEquals(listOf("Ann"), message.entities.filter { it.tableId == 544 }.map { it.entityJsonObj["firstName"]!!.jsonPrimitive.content })
        // The root plus three replies since time 0 gives 4, returned as plain text.
        assertEquals("4", get("ExampleDb3/DiscussionPostDao/getNumPostsSinceTimeHttpOnly?since=0").bodyAsText())
        // A single string result comes back JSON-encoded, with its quotes.
        assertEquals("\"Ann\"", get("ExampleDb3/MemberDao/getFirstNameByMemberId?memberUid=10").bodyAsText())

        // The list parameter travels as a JSON array in a POST body; asking for replies 1 and 3
        // returns exactly those two.
        val byList = client.post("$base/ExampleDb3/DiscussionPostDao/findByUidList") {
            header("door-node-id", "2")
            setBody("[${replyUids[0]}, ${replyUids[2]}]")
        }.message()
        assertEquals(setOf("Reply 1", "Reply 3"), byList.titles())

        // The auth check refuses node 99 with 403 and lets node 10 see all three replies.
        assertEquals(HttpStatusCode.Forbidden, get("ExampleDb3/DiscussionPostDao/findRepliesWithAuthCheck?postUid=$postUid", 99).status)
        assertEquals(3, get("ExampleDb3/DiscussionPostDao/findRepliesWithAuthCheck?postUid=$postUid", 10).message().titles().size)

        // There are four posts and the load size is 3. The first page has 3 entities and the
        // end-reached header is false; appending from key 3 returns the remaining 1 and the header
        // turns true.
        val firstPage = get("ExampleDb3/DiscussionPostDao/findAllPostAsPagingSource?since=0&pagingLoadSize=3")
        assertEquals(3, firstPage.message().entities.size)
        assertEquals("false", firstPage.headers["door-paging-end-reached"])
        val lastPage = get("ExampleDb3/DiscussionPostDao/findAllPostAsPagingSource?since=0&pagingKey=3&pagingLoadSize=3&pagingLoadType=append")
        assertEquals(1, lastPage.message().entities.size)
        assertEquals("true", lastPage.headers["door-paging-end-reached"])
        // The network-only variant answers with plain JSON holding data and nextKey, not a
        // DoorMessage; load size 2 gives two rows and nextKey 2.
        val networkPage = json.parseToJsonElement(
            get("ExampleDb3/DiscussionPostDao/findAllPostAsNetworkOnlyPagingSource?since=0&pagingLoadSize=2").bodyAsText()).jsonObject
        assertEquals(2, networkPage["data"]!!.jsonArray.size)
        assertEquals(JsonPrimitive(2), networkPage["nextKey"])
        // Both variants return all four posts on one page of 10, so the end is reached.
        listOf("findRootPostsAndNumRepliesAsPagingSource", "findRootPostAndNumRepliesAsPagingSourceWithPagedParams").forEach {
            val rootPage = get("ExampleDb3/DiscussionPostDao/$it?pagingLoadSize=10")
            assertEquals(setOf("Root", "Reply 1", "Reply 2", "Reply 3"), rootPage.message().titles())
            assertEquals("true", rootPage.headers["door-paging-end-reached"])
        }
        // This route returns the post as a bare JSON object, not wrapped in a message.
        val plainPost = get("ExampleDb3/DiscussionPostDao/findByUidAsyncOverHttp?postUid=$postUid").bodyAsText()
        assertEquals(JsonPrimitive("Root"), json.parseToJsonElement(plainPost).jsonObject["postTitle"])
    }

    @Test
    fun exampleDatabase2RoutesRefuseMissingNodeIdWrongAuthAndOldVersion() = runBlocking {
        // Without a node id, the route answers 401 even with a valid version. With the accepted
        // auth value and version 2 it answers 200. A different auth value gets 401, and versions 0
        // and 1 get 400.
        val path = "ExampleDatabase2/replication/pending"
        assertEquals(HttpStatusCode.Unauthorized, get(path, null, "door-dbversion" to "2").status)
        assertEquals(HttpStatusCode.OK, get(path, 7, "door-auth" to "secret", "door-dbversion" to "2").status)
        assertEquals(HttpStatusCode.Unauthorized, get(path, 7, "door-auth" to "guess", "door-dbversion" to "2").status)
        assertEquals(HttpStatusCode.BadRequest, get(path, 7, "door-auth" to "secret", "door-dbversion" to "0").status)
        assertEquals(HttpStatusCode.BadRequest, get(path, 7, "door-auth" to "secret", "door-dbversion" to "1").status)
    }

    @Test
    fun replicationRouteAppliesNewerPostsAndHandsPendingRowsOnce() = runBlocking {
        // Pushes post 500 as a one-entity DoorMessage, with the given time used as both the entity
        // time and postLastModified.
        suspend fun push(title: String, lastModified: Long) = client.post("$base/ExampleDb3/replication/message") {
            header("door-node-id", "2")
            val post = DiscussionPost().apply { postUid = 500; postTitle = title; postLastModified = lastModified }
            setBody(json.encodeToString(DoorMessage.serializer(), DoorMessage(2, 2, 1, listOf(
                DoorReplicationEntity(543, lastModified, json.encodeToJsonElement(DiscussionPost.serializer(), post).jsonObject)))))
        }
        push("First", 100)
        // Time 50 is older than the stored 100, so the title stays "First"; time 200 then replaces
        // it.
        push("Older", 50)
        assertEquals("First", databases.exampleDb3.discussionPostDao.findByUid(500)?.postTitle)
        push("Newer", 200)
        assertEquals("Newer", databases.exampleDb3.discussionPostDao.findByUid(500)?.postTitle)

        val entityDao = databases.exampleDb3.exampleEntity3Dao
        val uid = entityDao.insertAsync(ExampleEntity3().apply { name = "queued"; cardNumber = 3 })
        // Queues the row for node 5. The first pending call from node 5 returns it and a second
        // call returns nothing, so each pending row is handed out once.
        entityDao.insertOutgoingReplication(uid, 5)
        val pending = get("ExampleDb3/replication/pending", 5).message()
        assertEquals(listOf("queued"), pending.entities.map { it.entityJsonObj["name"]!!.jsonPrimitive.content })
        assertTrue(get("ExampleDb3/replication/pending", 5).message().entities.isEmpty())
    }

    /**
     * Opens a local SQLite database under tempDir as node 2 and creates its tables. It then builds
     * a repository that sends requests to the server's ExampleDb3 endpoint using the test's client
     * and json. The caller closes both returned objects.
     */
    private fun openLocalRepo(): Pair<ExampleDb3_DoorWrapper, ExampleDb3_Repo> {
        val url = "jdbc:sqlite:${tempDir}/client.db"
        val localJdbc = ExampleDb3_JdbcImpl(null, SQLiteDataSource().apply { setUrl(url) }, url, "ExampleDb3", 30, DoorDbType.SQLITE, logger)
            .createTablesIfNew()
        val local = ExampleDb3_DoorWrapper(localJdbc, 2L, DoorMessageCallback(), logger, "ExampleDb3")
        return local to ExampleDb3_Repo(local, localJdbc, RepositoryConfig(Any(), "$base/ExampleDb3/", 2L, "auth", client, json))
    }

    @Test
    fun repositoryPullFirstAndHttpFirstCallsAnswerWithServerRows() = runBlocking {
        // These rows exist only on the server; the local database is opened afterwards and starts
        // empty.
        val serverDb = databases.exampleDb3
        val badgeUid = serverDb.badgeDao.insertAsync(Badge().apply { badgeName = "Gold" })
        serverDb.statementEntityDao.insertAsync(StatementEntity().apply { uidHi = 1; uidLo = 2; name = "Statement" })
        serverDb.exampleEntity3Dao.insertAsync(ExampleEntity3().apply { cardNumber = 9; name = "Card" })
        val (local, repo) = openLocalRepo()
        val postRepo = repo.discussionPostDao

        assertEquals("Ann", repo.memberDao.getFirstNameByMemberId(10))
        // The over-HTTP lookup returns the server row without storing it, so the local lookup
        // right after finds nothing.
        assertEquals("Reply 2", postRepo.findByUidAsyncOverHttp(replyUids[1])?.postTitle)
        assertNull(local.discussionPostDao.findByUid(replyUids[1]))

        assertEquals("Gold", repo.badgeDao.findBadgeByUid(badgeUid)?.badgeName)
        assertEquals("Statement", repo.statementEntityDao.findByUidAsync(1, 2)?.name)
        assertEquals(listOf("Card"), repo.exampleEntity3Dao.findAllWithCardNumAbove(5).map { it.name })
        assertEquals(setOf("Reply 1", "Reply 3"),
            postRepo.findByUidList(listOf(replyUids[0], replyUids[2])).mapNotNull { it.discussionPost?.postTitle }.toSet())
        assertEquals("Ann", postRepo.getDiscussionPostAndAuthorName(postUid)?.firstName)
        assertEquals(setOf("Root", "Reply 1"), postRepo.findByName("Ann").map { it.postTitle }.toSet())
        assertEquals("Root", postRepo.findPostAndNumReplies(postUid, 0)?.discussionPost?.postTitle)
        // By this point the statement and member rows are stored locally, so the repository calls
        // above that pulled them also saved them.
        assertEquals("Statement", local.statementEntityDao.findByUidAsync(1, 2)?.name)
        assertNotNull(local.memberDao.findByUid(10))
        repo.close()
        local.close()
    }

    /**
     * Pulls data through the repository while the server runs, then stops the server and checks
     * which calls fall back to local data and which fail.
     */
    @Test
    fun repositoryPullsFallsBackAndWritesLocally() = runBlocking {
        val (local, repo) = openLocalRepo()
        val postRepo = repo.discussionPostDao

        val refresh = PagingSource.LoadParams.Refresh<Int>(null, 2, false)
        // A two-row refresh pulls rows from the server and stores them, so the last one is found
        // locally.
        val pulledPage = postRepo.findAllPostAsPagingSource(0).load(refresh) as PagingSource.LoadResult.Page
        assertEquals(2, pulledPage.data.size)
        assertNotNull(local.discussionPostDao.findByUid(pulledPage.data.last().postUid))
        assertEquals(4, postRepo.getNumPostsSinceTime(0))
        assertEquals(3, postRepo.findAllRepliesWithPosterMemberAsFlow(postUid).first().size)
        assertEquals("Ann", postRepo.findByUidWithPosterMember(replyUids[0])?.posterMember?.firstName)
        assertEquals(3, local.discussionPostDao.findAllRepliesWithPosterMember(postUid).size)
        assertEquals(2, (postRepo.findAllPostAsNetworkOnlyPagingSource(0).load(refresh) as PagingSource.LoadResult.Page).data.size)
        postRepo.insertAsync(DiscussionPost().apply { postUid = 900; postTitle = "Local only" })
        assertEquals("Local only", local.discussionPostDao.findByUid(900)?.postTitle)

        // Once the server is stopped, the count of 5 comes from the local rows: the four seeded
        // posts already pulled plus "Local only". The HTTP-only call throws, the fallback paging
        // source serves local rows, and the network-only source returns an Error result instead of
        // throwing.
        server.stop(0, 0)
        assertEquals(5, postRepo.getNumPostsSinceTime(0))
        assertFailsWith<Exception> { postRepo.getNumPostsSinceTimeHttpOnly(0) }
        val fallbackPage = postRepo.findAllPostAsNetworkWithFallbackPagingSource(0).load(refresh) as PagingSource.LoadResult.Page
        assertEquals(listOf("Local only", "Root"), fallbackPage.data.map { it.postTitle })
        assertTrue(postRepo.findAllPostAsNetworkOnlyPagingSource(0).load(refresh) is PagingSource.LoadResult.Error)
        repo.close()
        local.close()
    }

    /**
     * Runs the client main with the server URL, a database file, node id 2 and the seeded member's
     * first name, capturing standard output. The finally block restores System.out even if main
     * throws. The output must list the root and reply 1, the two posts by that member, and the
     * file must afterwards hold reply 1.
     */
    @Test
    fun clientExamplePrintsTheNamedMembersPostsAndKeepsThemLocally() {
        val clientFile = File(tempDir, "example.db")
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(printed))
        try {
            main(arrayOf("$base/ExampleDb3/", clientFile.path, "2", "Ann"))
        } finally {
            System.setOut(stdout)
        }
        assertEquals(setOf("DiscussionPost $postUid: Root", "DiscussionPost ${replyUids[0]}: Reply 1"),
            printed.toString().lines().filter { it.startsWith("DiscussionPost") }.toSet())
        val url = "jdbc:sqlite:${clientFile.path}"
        val local = ExampleDb3_JdbcImpl(null, SQLiteDataSource().apply { setUrl(url) }, url, "ExampleDb3", 30, DoorDbType.SQLITE, logger)
        assertEquals("Reply 1", runBlocking { local.discussionPostDao.findByUid(replyUids[0])?.postTitle })
        local.close()
    }

    @Test
    fun startAnswersOnItsPort() = runBlocking {
        // Sets the port and data directory through system properties and runs the argument-less
        // main on a daemon thread, so it cannot keep the JVM alive. It then polls up to 100 times,
        // sleeping 100 ms after each failed request (about ten seconds in all), until the pending
        // route answers.
        val startPort = ServerSocket(0).use { it.localPort }
        System.setProperty("door.port", startPort.toString())
        System.setProperty("door.data.dir", File(tempDir, "start").path)
        Thread { main() }.apply { isDaemon = true }.start()
        val status = (1..100).firstNotNullOfOrNull {
            runCatching { client.get("http://localhost:$startPort/ExampleDb3/replication/pending") { header("door-node-id", "3") }.status }
                .getOrElse { Thread.sleep(100); null }
        }
        assertEquals(HttpStatusCode.OK, status)
    }
}
