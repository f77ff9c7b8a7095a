package db3

import com.ustadmobile.door.http.DbAndDao
import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.ktor.KtorCallDbAdapter
import com.ustadmobile.door.ktor.routes.ReplicationRoute

import io.ktor.server.routing.Route
import io.ktor.server.routing.route

/**
 * Ktor route for ExampleDb3. Adds the replication route and an embedded route for each DAO, each
 * resolving its database and DAO from the call through the given adapter.
 */
public fun Route.ExampleDb3_KtorRoute(serverConfig: DoorHttpServerConfig,
        dbCallAdapter: KtorCallDbAdapter<ExampleDb3>): Unit {
    // Replication is mounted under its own path, beside the per-DAO paths below.
    route("replication") {
        ReplicationRoute(serverConfig, dbCallAdapter)
    }
    route("ExampleEntity3Dao") {
        // The DAO route is handed a function of the call, so the database and DAO are resolved for
        // each request through the adapter, not once when the routes are built.
        ExampleEntity3Dao_KtorRoute(serverConfig, {
    val _db =  dbCallAdapter(it)
    DbAndDao(_db, _db.exampleEntity3Dao)
}
        )
    }
    route("DiscussionPostDao") {
        DiscussionPostDao_KtorRoute(serverConfig, {
    val _db =  dbCallAdapter(it)
    DbAndDao(_db, _db.discussionPostDao)
}
        )
    }
    route("MemberDao") {
        MemberDao_KtorRoute(serverConfig, {
    val _db =  dbCallAdapter(it)
    DbAndDao(_db, _db.memberDao)
}
        )
    }
    route("BadgeDao") {
        BadgeDao_KtorRoute(serverConfig, {
    val _db =  dbCallAdapter(it)
    DbAndDao(_db, _db.badgeDao)
}
        )
    }
    route("StatementEntityDao") {
        StatementEntityDao_KtorRoute(serverConfig, {
    val _db =  dbCallAdapter(it)
    DbAndDao(_db, _db.statementEntityDao)
}
        )
    }
}
