/*
 * Exposes the operations of DiscussionPostDao as Ktor HTTP endpoints, one route per operation,
 * each path named after the DAO method it reaches. Every handler runs the same sequence: the call
 * adapter resolves a DAO and database for the incoming call, the call becomes a Door request bound
 * to that database, the matching _DoorHttp method on the DAO builds a response from the server
 * config and that request, and the response is sent back as JSON. Handlers keep no state between
 * requests and share only the two parameters captured by the enclosing function.
 */
package db3

import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.ktor.KtorCallDaoAdapter
import com.ustadmobile.door.ktor.respondDoorJson
import com.ustadmobile.door.ktor.toDoorRequest
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * Registers the routes as children of whatever Route this is called on, so their full paths depend
 * on where the caller mounts it; serverConfig and daoCallAdapter are captured by every handler and
 * used on each request.
 */
fun Route.DiscussionPostDao_KtorRoute(serverConfig: DoorHttpServerConfig,
            daoCallAdapter: KtorCallDaoAdapter<DiscussionPostDao>) {
    get("findByUidAsyncOverHttp") {
        // The adapter is invoked for each call rather than once at registration, so every request
        // gets the DAO and database the adapter picks for that call; the following steps read both
        // fields from this result.
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        // Must follow the adapter call because the request is built against the database returned
        // alongside the DAO.
        val _request = call.toDoorRequest(_daoAndDb.db)
        // The handler reads no query parameters or body itself; the DAO's _DoorHttp counterpart
        // receives the whole request plus the server config and returns the response.
        val _response = _dao.findByUidAsyncOverHttp_DoorHttp(serverConfig, _request)
        // Sent through the captured _call, which refers to the same call object as call.
        _call.respondDoorJson(_response)
    }
    get("findAllRepliesWithPosterMember") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        val _response = _dao.findAllRepliesWithPosterMember_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("findAllRepliesWithPosterMemberAsFlow") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        // The flow-named method is answered the same way as the others: one JSON response written
        // from whatever the DAO method returns.
        val _response = _dao.findAllRepliesWithPosterMemberAsFlow_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("findByUidWithPosterMember") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        val _response = _dao.findByUidWithPosterMember_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("findByUidWithPosterMemberAsFlow") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        val _response = _dao.findByUidWithPosterMemberAsFlow_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    // The only endpoint in this function registered with post instead of get, so clients must send
    // a POST to reach findByUidList; a GET to this path matches no handler defined here.
    post("findByUidList") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        val _response = _dao.findByUidList_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("getNumPostsSinceTime") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        val _response = _dao.getNumPostsSinceTime_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("getNumPostsSinceTimeHttpOnly") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        // Has its own path and DAO method, separate from getNumPostsSinceTime, although both
        // handlers do identical work at this layer.
        val _response = _dao.getNumPostsSinceTimeHttpOnly_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("findAllPostAsPagingSource") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        val _response = _dao.findAllPostAsPagingSource_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("findAllPostAsNetworkOnlyPagingSource") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        // Each paging-source variant has its own path and _DoorHttp method; this layer does not
        // tell them apart.
        val _response = _dao.findAllPostAsNetworkOnlyPagingSource_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("findAllPostAsNetworkWithFallbackPagingSource") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        val _response = _dao.findAllPostAsNetworkWithFallbackPagingSource_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("findPostAndNumReplies") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        val _response = _dao.findPostAndNumReplies_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("findRootPostsAndNumRepliesAsPagingSource") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        val _response = _dao.findRootPostsAndNumRepliesAsPagingSource_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("findRootPostAndNumRepliesAsPagingSourceWithPagedParams") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        val _response = _dao.findRootPostAndNumRepliesAsPagingSourceWithPagedParams_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("findRepliesWithAuthCheck") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        // Any authorization for this query is left to the DAO method; the handler adds no check of
        // its own.
        val _response = _dao.findRepliesWithAuthCheck_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("getDiscussionPostAndAuthorName") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        val _response = _dao.getDiscussionPostAndAuthorName_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("getDiscussionPostAndAuthorNameById") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        val _response = _dao.getDiscussionPostAndAuthorNameById_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
    get("findByName") {
        val _daoAndDb = daoCallAdapter(call)
        val _call = call
        val _dao = _daoAndDb.dao
        val _request = call.toDoorRequest(_daoAndDb.db)
        // Adding a new operation means adding another block of this shape, with a path string and
        // a call to the matching _DoorHttp method.
        val _response = _dao.findByName_DoorHttp(serverConfig, _request)
        _call.respondDoorJson(_response)
    }
}
