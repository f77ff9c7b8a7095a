/*
 * Starts an HTTP service that serves three databases over Ktor. Settings come from system
 * properties. Each database is opened either as its own SQLite file or as its own schema on one
 * PostgreSQL server, gets its tables on first open, and is wrapped with this node's id. The
 * wrapped databases are opened once in main, before the server starts, and every request shares
 * them. Each database's routes sit under its name and find that database in the call attributes,
 * and a shutdown hook closes the databases when the JVM exits.
 */
package app

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.ext.execSqlBatch
import com.ustadmobile.door.ext.prepareAndUseStatement
import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.ktor.DoorDatabaseCallKey
import com.ustadmobile.door.log.DoorLogger
import com.ustadmobile.door.log.NapierDoorLogger
import com.ustadmobile.door.message.DoorMessageCallback
import com.ustadmobile.door.room.RoomDatabase
import db2.ExampleDatabase2
import db2.ExampleDatabase2_DoorWrapper
import db2.ExampleDatabase2_JdbcImpl
import db2.ExampleDatabase2_KtorRoute
import db3.ExampleDb3
import db3.ExampleDb3_DoorWrapper
import db3.ExampleDb3_JdbcImpl
import db3.ExampleDb3_KtorRoute
import garribex.GarriBex
import garribex.GarriBex_DoorWrapper
import garribex.GarriBex_JdbcImpl
import garribex.GarriBex_KtorRoute
import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import org.postgresql.ds.PGSimpleDataSource
import org.sqlite.SQLiteDataSource
import java.io.File
import javax.sql.DataSource

/**
 * The service's settings, from system properties: `door.port`, `door.data.dir` (where the SQLite files
 * go), `door.postgres.url` (a PostgreSQL JDBC URL: when set, each database gets its own schema there)
 * and `door.node.id` (this node's id).
 */
class ServerSettings(
    val port: Int = System.getProperty("door.port", "8087").toInt(),
    val dataDir: File = File(System.getProperty("door.data.dir", "data")),
    val postgresUrl: String? = System.getProperty("door.postgres.url")?.takeIf { it.isNotBlank() },
    val nodeId: Long = System.getProperty("door.node.id", "1").toLong(),
)

/**
 * The data source, JDBC URL and database type for one database.
 */
fun ServerSettings.dataSourceFor(dbName: String): Triple<DataSource, String, Int> {
    // With no PostgreSQL URL each database is a SQLite file in dataDir. For example, dbName
    // ExampleDb3 with dataDir data gives jdbc:sqlite:<absolute path>/data/ExampleDb3.db.
    if(postgresUrl == null) {
        dataDir.mkdirs()
        val url = "jdbc:sqlite:${File(dataDir, "$dbName.db").absolutePath}"
        return Triple(SQLiteDataSource().apply { setUrl(url) }, url, DoorDbType.SQLITE)
    }
    val schema = dbName.lowercase()
    // The schema is created over a short-lived connection on the base URL, closed by use, so that
    // it exists before a URL selecting it is handed out.
    PGSimpleDataSource().apply { setURL(postgresUrl) }.connection.use { connection ->
        connection.createStatement().use { it.execute("CREATE SCHEMA IF NOT EXISTS $schema") }
    }
    // currentSchema is joined with & if the URL already has a query string and with ? otherwise.
    // For example, ...db?ssl=true becomes ...db?ssl=true&currentSchema=exampledb3.
    val url = postgresUrl + (if("?" in postgresUrl) "&" else "?") + "currentSchema=$schema"
    return Triple(PGSimpleDataSource().apply { setURL(url) }, url, DoorDbType.POSTGRES)
}

/**
 * Creates the tables of a database that has none yet (no _doorwayinfo version row).
 */
fun <T : RoomDatabase> T.createTablesIfNew(): T {
    // Probes the version table. If that query throws, the database is taken as new and every
    // statement from createAllTables runs in one batch. The receiver is returned so the call
    // chains after a constructor.
    val isNew = runCatching {
        prepareAndUseStatement("SELECT dbVersion FROM _doorwayinfo", readOnly = true) { it.executeQuery().close() }
    }.isFailure
    if(isNew)
        execSqlBatch(*createAllTables().toTypedArray())
    return this
}

/**
 * Holds the three wrapped databases for the server's lifetime; close closes them in the order
 * declared.
 */
class ServerDatabases(
    val exampleDatabase2: ExampleDatabase2,
    val exampleDb3: ExampleDb3,
    val garriBex: GarriBex,
) {
    fun close() {
        listOf(exampleDatabase2, exampleDb3, garriBex).forEach { it.close() }
    }
}

/**
 * Opens the three served databases through their JDBC implementations and wraps each with this
 * node's id.
 */
fun openServerDatabases(settings: ServerSettings, logger: DoorLogger): ServerDatabases {
    // Resolves the data source, builds the JDBC implementation on it, then creates tables if new.
    // The wrappers below are built only after all three databases are open.
    fun <T : RoomDatabase> open(dbName: String, create: (DataSource, String, Int) -> T): T {
        val (dataSource, url, dbType) = settings.dataSourceFor(dbName)
        return create(dataSource, url, dbType).createTablesIfNew()
    }
    val db2 = open("ExampleDatabase2") { ds, url, type -> ExampleDatabase2_JdbcImpl(null, ds, url, "ExampleDatabase2", 30, type, logger) }
    val db3 = open("ExampleDb3") { ds, url, type -> ExampleDb3_JdbcImpl(null, ds, url, "ExampleDb3", 30, type, logger) }
    val garriBex = open("GarriBex") { ds, url, type -> GarriBex_JdbcImpl(null, ds, url, "GarriBex", 30, type, logger) }
    return ServerDatabases(
        ExampleDatabase2_DoorWrapper(db2, settings.nodeId, DoorMessageCallback(), logger, "ExampleDatabase2"),
        ExampleDb3_DoorWrapper(db3, settings.nodeId, DoorMessageCallback(), logger, "ExampleDb3"),
        GarriBex_DoorWrapper(garriBex, settings.nodeId, DoorMessageCallback(), logger, "GarriBex"),
    )
}

/**
 * Serves the routes of a database under /<DatabaseName>/, with the database put on each call.
 */
private fun <T : RoomDatabase> Route.databaseRoute(dbName: String, db: T, routes: Route.() -> Unit) {
    route(dbName) {
        // The Setup phase runs before the route handlers, so every call under this path already
        // carries db under DoorDatabaseCallKey. Installing it inside route keeps it off the other
        // databases' paths.
        intercept(ApplicationCallPipeline.Setup) {
            call.attributes.put(DoorDatabaseCallKey, db)
        }
        routes()
    }
}

fun Application.doorServerModule(databases: ServerDatabases, logger: DoorLogger) {
    // One Json and logger config is shared by all three routes. Unknown keys are ignored and
    // default values are written out.
    val serverConfig = DoorHttpServerConfig(Json { ignoreUnknownKeys = true; encodeDefaults = true }, logger)
    routing {
        databaseRoute("ExampleDatabase2", databases.exampleDatabase2) {
            ExampleDatabase2_KtorRoute(serverConfig) { databases.exampleDatabase2 }
        }
        databaseRoute("ExampleDb3", databases.exampleDb3) {
            ExampleDb3_KtorRoute(serverConfig) { databases.exampleDb3 }
        }
        databaseRoute("GarriBex", databases.garriBex) {
            GarriBex_KtorRoute(serverConfig) { databases.garriBex }
        }
    }
}

fun main() {
    Napier.base(DebugAntilog())
    val settings = ServerSettings()
    val logger = NapierDoorLogger()
    val databases = openServerDatabases(settings, logger)
    // The hook closes the databases when the JVM shuts down, because start(wait = true) blocks
    // this thread until then.
    Runtime.getRuntime().addShutdownHook(Thread { databases.close() })
    embeddedServer(Netty, port = settings.port) {
        doorServerModule(databases, logger)
    }.start(wait = true)
}
