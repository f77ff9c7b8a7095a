package app

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.RepositoryConfig
import com.ustadmobile.door.log.NapierDoorLogger
import com.ustadmobile.door.message.DoorMessageCallback
import db3.ExampleDb3_DoorWrapper
import db3.ExampleDb3_JdbcImpl
import db3.ExampleDb3_Repo
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.sqlite.SQLiteDataSource
import java.io.File

/**
 * Uses ExampleDb3_Repo against the running service and prints what comes back.
 * Arguments: the service's ExampleDb3 endpoint, the local SQLite file, this client's node id, and
 * the first name of a member whose posts to print (none are printed without it).
 */
fun main(args: Array<String>) = runBlocking {
    val endpoint = args.getOrElse(0) { "http://localhost:8087/ExampleDb3/" }
    val localFile = File(args.getOrElse(1) { "data/client-ExampleDb3.db" }).absoluteFile.also { it.parentFile.mkdirs() }
    val nodeId = args.getOrElse(2) { "2" }.toLong()
    val logger = NapierDoorLogger()
    val url = "jdbc:sqlite:${localFile.path}"
    val db = ExampleDb3_JdbcImpl(null, SQLiteDataSource().apply { setUrl(url) }, url, "ExampleDb3", 30, DoorDbType.SQLITE, logger)
        .createTablesIfNew()
    val localDb = ExampleDb3_DoorWrapper(db, nodeId, DoorMessageCallback(), logger, "ExampleDb3")
    HttpClient(CIO).use { httpClient ->
        val repo = ExampleDb3_Repo(localDb, db, RepositoryConfig(Any(), endpoint, nodeId, "client-$nodeId",
            httpClient, Json { ignoreUnknownKeys = true }))
        println("Posts on the server since 0: ${repo.discussionPostDao.getNumPostsSinceTime(0)}")
        repo.exampleEntity3Dao.findAllWithCardNumAbove(0).forEach {
            println("ExampleEntity3 ${it.eeUid}: ${it.name} card ${it.cardNumber}")
        }
        args.getOrNull(3)?.let { repo.discussionPostDao.findByName(it) }.orEmpty().forEach {
            println("DiscussionPost ${it.postUid}: ${it.postTitle}")
        }
        repo.close()
    }
    localDb.close()
}
