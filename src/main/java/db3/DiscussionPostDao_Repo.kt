/*
 * Serves DiscussionPostDao queries through a repository layer that combines HTTP calls to a remote
 * endpoint with the local DAO. Most query methods send a GET or POST, hand the response to
 * _db.onClientRepoDoorMessageHttpResponse, and then answer from _dao, so local rows are what the
 * caller sees. A few methods return the decoded HTTP body directly and fall back to _dao on
 * failure, and one throws instead of falling back. Writes and some reads never touch the network.
 * The flow and paging variants wrap the matching local flow or paging source in a Door helper that
 * runs the same kind of request. Every request gets its URL, JSON codec and, in several methods,
 * its HttpClient from _repo.config.
 */
package db3

import androidx.paging.PagingSource
import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.ext.doorNodeIdHeader
import com.ustadmobile.door.ext.pagingSourceLoadParameters
import com.ustadmobile.door.ext.setBodyJson
import com.ustadmobile.door.ext.setRepoUrl
import com.ustadmobile.door.http.RepoDaoFlowHelper
import com.ustadmobile.door.http.RepositoryDaoWithFlowHelper
import com.ustadmobile.door.paging.DoorRepositoryHttpRequestPagingSource
import com.ustadmobile.door.paging.DoorRepositoryReplicatePullPagingSource
import com.ustadmobile.door.paging.endOfPaginationReached
import com.ustadmobile.door.replication.onClientRepoDoorMessageHttpResponse
import com.ustadmobile.door.replication.withRepoChangeMonitorAsync
import com.ustadmobile.door.room.RoomDatabase
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * _db receives replicated data from responses and _dao answers local queries. The pull-then-local
 * methods send through _httpClient, while the HTTP-first and paging-over-HTTP methods use
 * _repo.config.httpClient instead.
 */
class DiscussionPostDao_Repo(
    val _db: RoomDatabase,
    val _repo: DoorDatabaseRepository,
    val _dao: DiscussionPostDao,
    val _httpClient: HttpClient,
    val _clientId: Long,
    val _endpoint: String
 ) : DiscussionPostDao(), RepositoryDaoWithFlowHelper {

    /**
     * Built once from _repo and shared by both AsFlow methods, which pass it a local flow plus a
     * fetch block.
     */
    override val repoDaoFlowHelper: RepoDaoFlowHelper = RepoDaoFlowHelper(_repo)

    /**
     * No HTTP request is made here. The local insert runs inside withRepoChangeMonitorAsync tagged
     * with the "DiscussionPost" table, and its result is returned unchanged.
     */
    override suspend fun insertAsync(post: DiscussionPost) = _repo.withRepoChangeMonitorAsync("DiscussionPost") {
        _dao.insertAsync(post)
    }

    /**
     * Answers only from the local database, with no network call.
     */
    override suspend fun findByUid(postUid: Long) = _dao.findByUid(postUid)

    /**
     * HTTP-first: the server's decoded answer is returned as is and is not written to the local
     * database. Any exception, whether network or decoding, drops through to the local query.
     */
    override suspend fun findByUidAsyncOverHttp(postUid: Long) : DiscussionPost? {
        try {
            val _requestBuilder = HttpRequestBuilder().apply {
                // The second argument is the endpoint-relative path for this method; each method
                // in this class passes its own DAO/method name.
                setRepoUrl(_repo.config, "DiscussionPostDao/findByUidAsyncOverHttp")
                doorNodeIdHeader(_repo)
                // no-store keeps HTTP caches from storing or replaying the response, so each call
                // reaches the server.
                header("cache-control", "no-store")
                // Query values are JSON-encoded first; postUid 42 is sent as the text 42.
                parameter("postUid", _repo.config.json.encodeToString(Long.serializer(), postUid))
            }
            // A nullable serializer is used so a JSON null body decodes to a null result instead
            // of throwing and triggering the fallback.
            return _repo.config.json.decodeFromString(DiscussionPost.serializer().nullable,
                _repo.config.httpClient.get(_requestBuilder).bodyAsText())
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { "DiscussionPostDao/findByUidAsyncOverHttp: request failed, using fallback" }
        }

        // Reached only when the request or decoding threw.
        return _dao.findByUidAsyncOverHttp(postUid)
    }

    override suspend fun findAllRepliesWithPosterMember(postUid: Long): List<DiscussionPostAndPosterMember>  {

        val path = "DiscussionPostDao/findAllRepliesWithPosterMember"
        // Pull changes from the server into the local database, then answer from the local database
        try {
            val _requestBuilder = HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, "DiscussionPostDao/findAllRepliesWithPosterMember")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                parameter("postUid", _repo.config.json.encodeToString(Long.serializer(), postUid))
            }
            // The response body is not read here; the local query below sees whatever rows the
            // response handling stored.
            _httpClient.get(_requestBuilder).also {
                // This must finish before the local query on the return line, or the pulled rows
                // would not be visible to it.
                _db.onClientRepoDoorMessageHttpResponse(it, _repo.config.json)
            }
        }catch(e: Exception) {
            // Failures are only logged, so offline callers still get whatever the local database
            // already holds.
            Napier.v(e, "DoorLog") { "$path: request failed" }
        }

        return _dao.findAllRepliesWithPosterMember(postUid)
    }

    /**
     * The local flow is returned wrapped by asRepoFlow. When the fetch block runs is decided by
     * RepoDaoFlowHelper, and emitted values always come from the local query.
     */
    override fun findAllRepliesWithPosterMemberAsFlow(
        postUid: Long
    ): Flow<List<DiscussionPostAndPosterMember>> {
        val path = "DiscussionPostDao/findAllRepliesWithPosterMemberAsFlow"

        return repoDaoFlowHelper.asRepoFlow(_dao.findAllRepliesWithPosterMemberAsFlow(postUid)) {
            try {
                val _requestBuilder = HttpRequestBuilder().apply {
                    setRepoUrl(_repo.config, "DiscussionPostDao/findAllRepliesWithPosterMemberAsFlow")
                    doorNodeIdHeader(_repo)
                    header("cache-control", "no-store")
                    parameter("postUid", _repo.config.json.encodeToString(Long.serializer(), postUid))
                }

                val _response = _httpClient.get(_requestBuilder)
                _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
            }catch(e: Exception) {
                Napier.v(e, "DoorLog") { "$path: request failed" }
            }
        }
    }

    /**
     * Same pull-then-local pattern as findAllRepliesWithPosterMember. The result is null when the
     * local database has no matching row after the pull.
     */
    override suspend fun findByUidWithPosterMember(postUid: Long): DiscussionPostAndPosterMember? {

        val path = "DiscussionPostDao/findByUidWithPosterMember"
        try {
            val _requestBuilder = HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, "DiscussionPostDao/findByUidWithPosterMember")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                parameter("postUid", _repo.config.json.encodeToString(Long.serializer(), postUid))
            }
            _httpClient.get(_requestBuilder).also {
                _db.onClientRepoDoorMessageHttpResponse(it, _repo.config.json)
            }
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { "$path: request failed" }
        }

        return _dao.findByUidWithPosterMember(postUid)
    }

    /**
     * Single-row counterpart of findAllRepliesWithPosterMemberAsFlow, built the same way around
     * the local flow.
     */
    override fun findByUidWithPosterMemberAsFlow(
        postUid: Long
    ): Flow<DiscussionPostAndPosterMember?> {
        val path = "DiscussionPostDao/findByUidWithPosterMemberAsFlow"

        return repoDaoFlowHelper.asRepoFlow(_dao.findByUidWithPosterMemberAsFlow(postUid)) {
            try {
                val _requestBuilder = HttpRequestBuilder().apply {
                    setRepoUrl(_repo.config, "DiscussionPostDao/findByUidWithPosterMemberAsFlow")
                    doorNodeIdHeader(_repo)
                    header("cache-control", "no-store")
                    parameter("postUid", _repo.config.json.encodeToString(Long.serializer(), postUid))
                }

                val _response = _httpClient.get(_requestBuilder)
                _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
            }catch(e: Exception) {
                Napier.v(e, "DoorLog") { "$path: request failed" }
            }
        }
    }

    /**
     * Uses POST because the uids travel in a JSON body rather than in a query parameter. For
     * example, listOf(3L, 7L) is sent as [3,7], and an empty list as [].
     */
    override suspend fun findByUidList(postUids: List<Long>): List<DiscussionPostAndPosterMember>  {

        val path = "DiscussionPostDao/findByUidList"
        try {
            val _requestBuilder = HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, "DiscussionPostDao/findByUidList")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                contentType(ContentType.Application.Json)
                setBodyJson(_repo.config.json, ListSerializer(Long.serializer()), postUids)
            }
            // As in the GET methods, the response only feeds the local database, and the local
            // query supplies the result.
            _httpClient.post(_requestBuilder).also {
                _db.onClientRepoDoorMessageHttpResponse(it, _repo.config.json)
            }
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { "$path: request failed" }
        }

        return _dao.findByUidList(postUids)
    }

    /**
     * HTTP-first like findByUidAsyncOverHttp: the server's count is returned directly. A failed
     * request or an undecodable body falls back to counting local rows.
     */
    override suspend fun getNumPostsSinceTime(since: Long): Int {
        try {
            val _requestBuilder = HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, "DiscussionPostDao/getNumPostsSinceTime")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                parameter("since", _repo.config.json.encodeToString(Long.serializer(), since))
            }
            return _repo.config.json.decodeFromString(Int.serializer(),
                _repo.config.httpClient.get(_requestBuilder).bodyAsText())
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { "DiscussionPostDao/getNumPostsSinceTime: request failed, using fallback" }
        }

        return _dao.getNumPostsSinceTime(since)
    }

    /**
     * Never consults _dao. Every failure reaches the caller, so callers must handle exceptions
     * themselves.
     */
    override suspend fun getNumPostsSinceTimeHttpOnly(since: Long): Int {
        val _json = _repo.config.json
        val _strategy = Int.serializer()
        // Only network failures are logged here; a body that cannot be decoded is thrown as is
        val _text = try {
            val _requestBuilder = HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, "DiscussionPostDao/getNumPostsSinceTimeHttpOnly")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                parameter("since", _repo.config.json.encodeToString(Long.serializer(), since))
            }
            _repo.config.httpClient.get(_requestBuilder).bodyAsText()
        }catch(e: Exception) {
            // Logged at warn level and rethrown unchanged, so the caller receives the original
            // exception.
            Napier.w(e, "DoorLog") { "DiscussionPostDao/getNumPostsSinceTimeHttpOnly: request failed" }
            throw e
        }
        // Decoding sits outside the try, so a malformed body throws from here without a log entry.
        return _json.decodeFromString(_strategy, _text)
    }

    /**
     * Combines the local paging source with a pull block that
     * DoorRepositoryReplicatePullPagingSource calls with the current paging parameters.
     */
    override fun findAllPostAsPagingSource(since: Long): PagingSource<Int, DiscussionPost>{
        return DoorRepositoryReplicatePullPagingSource(_repo,
            "DiscussionPostDao/findAllPostAsPagingSource",
            _dao.findAllPostAsPagingSource(since)) { _pagingParams ->
            try {
                val _requestBuilder = HttpRequestBuilder().apply {
                    setRepoUrl(_repo.config, "DiscussionPostDao/findAllPostAsPagingSource")
                    doorNodeIdHeader(_repo)
                    header("cache-control", "no-store")
                    parameter("since", _repo.config.json.encodeToString(Long.serializer(), since))
                    // The key serializer is Int? because a PagingSource load key can be null, as
                    // on a first load with no key.
                    pagingSourceLoadParameters(_repo.config.json, Int.serializer().nullable, _pagingParams)
                }
                val _response = _httpClient.get(_requestBuilder)
                _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
                // As the lambda's last expression, this value is what the pull block reports back
                // to the paging source.
                _response.endOfPaginationReached()
            }catch(e: Exception) {
                Napier.v(e, "DoorLog") { "DiscussionPostDao/findAllPostAsPagingSource: request failed" }
                // Unlike the pull-then-local methods, the failure is rethrown so the paging source
                // sees it.
                throw e
            }
        }
    }

    /**
     * Pages are decoded straight from each HTTP response as List<DiscussionPost>. No local source
     * is given and nothing is written to the local database.
     */
    override fun findAllPostAsNetworkOnlyPagingSource(since: Long): PagingSource<Int, DiscussionPost> {
        return DoorRepositoryHttpRequestPagingSource(
            ListSerializer(DiscussionPost.serializer()), _repo.config.json) { _pagingLoadParams ->
            _repo.config.httpClient.get(HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, "DiscussionPostDao/findAllPostAsNetworkOnlyPagingSource")
                
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                
                parameter("since", _repo.config.json.encodeToString(Long.serializer(), since))
                
                // Adds the load key and size for this page, so each page is a separate request.
                pagingSourceLoadParameters(_repo.config.json, Int.serializer().nullable, _pagingLoadParams)
            })
        }
    }

    /**
     * The request is built the same way as the network-only variant, but the local paging source
     * is passed as well. When it is used instead of the HTTP result is decided inside
     * DoorRepositoryHttpRequestPagingSource.
     */
    override fun findAllPostAsNetworkWithFallbackPagingSource(since: Long): PagingSource<Int, DiscussionPost> {
        return DoorRepositoryHttpRequestPagingSource(
            ListSerializer(DiscussionPost.serializer()), _repo.config.json,
            { _pagingLoadParams ->
            _repo.config.httpClient.get(HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, "DiscussionPostDao/findAllPostAsNetworkWithFallbackPagingSource")
                
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                
                parameter("since", _repo.config.json.encodeToString(Long.serializer(), since))
                
                pagingSourceLoadParameters(_repo.config.json, Int.serializer().nullable, _pagingLoadParams)
            })
        }, _dao.findAllPostAsNetworkWithFallbackPagingSource(since)
        )
    }

    /**
     * Local only; nodeId is passed through to the DAO query and sent nowhere.
     */
    override suspend fun findAllRepliesForPost(postUid: Long, nodeId: Long) = _dao.findAllRepliesForPost(postUid, nodeId)

    /**
     * Both postUid and sinceTime are sent to the server, so the rows pulled match what the local
     * query then filters on.
     */
    override suspend fun findPostAndNumReplies(postUid: Long,
        sinceTime: Long
    ): DiscussionPostAndNumReplies?  {

        val path = "DiscussionPostDao/findPostAndNumReplies"
        try {
            val _requestBuilder = HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, "DiscussionPostDao/findPostAndNumReplies")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                parameter("postUid", _repo.config.json.encodeToString(Long.serializer(), postUid))
                parameter("sinceTime", _repo.config.json.encodeToString(Long.serializer(), sinceTime))
            }
            _httpClient.get(_requestBuilder).also {
                _db.onClientRepoDoorMessageHttpResponse(it, _repo.config.json)
            }
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { "$path: request failed" }
        }

        return _dao.findPostAndNumReplies(postUid, sinceTime)
    }

    /**
     * Local paging only, with no pull from the server.
     */
    override fun findRootRepliesAsPagingSource(): PagingSource<Int, DiscussionPost> {
        return _dao.findRootRepliesAsPagingSource()
    }

    /**
     * Same replicate-pull paging as findAllPostAsPagingSource, except that no filter parameter is
     * sent, only the paging parameters.
     */
    override fun findRootPostsAndNumRepliesAsPagingSource(): PagingSource<Int, DiscussionPostAndNumReplies>{
        return DoorRepositoryReplicatePullPagingSource(_repo,
            "DiscussionPostDao/findRootPostsAndNumRepliesAsPagingSource",
            _dao.findRootPostsAndNumRepliesAsPagingSource()) { _pagingParams ->
            try {
                val _requestBuilder = HttpRequestBuilder().apply {
                    setRepoUrl(_repo.config, "DiscussionPostDao/findRootPostsAndNumRepliesAsPagingSource")
                    doorNodeIdHeader(_repo)
                    header("cache-control", "no-store")
                    pagingSourceLoadParameters(_repo.config.json, Int.serializer().nullable, _pagingParams)
                }
                val _response = _httpClient.get(_requestBuilder)
                _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
                _response.endOfPaginationReached()
            }catch (e: Exception) {
                Napier.v(e, "DoorLog") { "DiscussionPostDao/findRootPostsAndNumRepliesAsPagingSource: request failed" }
                // Rethrown so the paging source sees the failure, as in findAllPostAsPagingSource.
                throw e
            }
        }
    }

    /**
     * Local only; offset and limit are applied by the DAO query, not by any request.
     */
    override suspend fun findReplyPostsWithOffsetAndLimit(offset: Int, limit: Int) = _dao.findReplyPostsWithOffsetAndLimit(offset, limit)

    /**
     * Same structure as findRootPostsAndNumRepliesAsPagingSource but backed by a different local
     * paging query and server path.
     */
    override fun findRootPostAndNumRepliesAsPagingSourceWithPagedParams(): PagingSource<Int, DiscussionPostAndNumReplies>{
        return DoorRepositoryReplicatePullPagingSource(_repo,
            "DiscussionPostDao/findRootPostAndNumRepliesAsPagingSourceWithPagedParams",
            _dao.findRootPostAndNumRepliesAsPagingSourceWithPagedParams()) { _pagingParams ->
            try {
                val _requestBuilder = HttpRequestBuilder().apply {
                    setRepoUrl(_repo.config, "DiscussionPostDao/findRootPostAndNumRepliesAsPagingSourceWithPagedParams")
                    doorNodeIdHeader(_repo)
                    header("cache-control", "no-store")
                    pagingSourceLoadParameters(_repo.config.json, Int.serializer().nullable, _pagingParams)
                }
                val _response = _httpClient.get(_requestBuilder)
                _db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
                _response.endOfPaginationReached()
            }catch (e: Exception) {
                Napier.v(e, "DoorLog") { "DiscussionPostDao/findRootPostAndNumRepliesAsPagingSourceWithPagedParams: request failed" }
                throw e
            }
        }
    }

    /**
     * Despite the PagingSource wording in the name, this returns the local flow directly with no
     * server fetch.
     */
    override fun findRootPostAndNumRepliesAsPagingSourceWithAsFlow(): Flow<List<DiscussionPostAndNumReplies>> {
        return _dao.findRootPostAndNumRepliesAsPagingSourceWithAsFlow()
    }

    /**
     * Permission is checked only against local data, with no network call.
     */
    override suspend fun checkNodeHasPermission(postUid: Long, nodeId: Long) = _dao.checkNodeHasPermission(postUid, nodeId)

    /**
     * Pulls from the server first, then returns whatever the local query selects for postUid.
     */
    override suspend fun findRepliesWithAuthCheck(postUid: Long): List<DiscussionPost>  {

        val path = "DiscussionPostDao/findRepliesWithAuthCheck"
        try {
            val _requestBuilder = HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, "DiscussionPostDao/findRepliesWithAuthCheck")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                parameter("postUid", _repo.config.json.encodeToString(Long.serializer(), postUid))
            }
            _httpClient.get(_requestBuilder).also {
                _db.onClientRepoDoorMessageHttpResponse(it, _repo.config.json)
            }
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { "$path: request failed" }
        }

        return _dao.findRepliesWithAuthCheck(postUid)
    }

    /**
     * The post and author name are joined by the local query after the pull. The result is null if
     * no row matches locally.
     */
    override suspend fun getDiscussionPostAndAuthorName(postUid: Long): DiscussionPostAndAuthorName? {

        val path = "DiscussionPostDao/getDiscussionPostAndAuthorName"
        try {
            val _requestBuilder = HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, "DiscussionPostDao/getDiscussionPostAndAuthorName")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                parameter("postUid", _repo.config.json.encodeToString(Long.serializer(), postUid))
            }
            _httpClient.get(_requestBuilder).also {
                _db.onClientRepoDoorMessageHttpResponse(it, _repo.config.json)
            }
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { "$path: request failed" }
        }

        return _dao.getDiscussionPostAndAuthorName(postUid)
    }

    /**
     * Same as getDiscussionPostAndAuthorName, but the value is sent under the parameter name
     * postId.
     */
    override suspend fun getDiscussionPostAndAuthorNameById(postId: Long): DiscussionPostAndAuthorName? {

        val path = "DiscussionPostDao/getDiscussionPostAndAuthorNameById"
        try {
            val _requestBuilder = HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, "DiscussionPostDao/getDiscussionPostAndAuthorNameById")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                // The query parameter name here is postId, not postUid as in the other methods.
                parameter("postId", _repo.config.json.encodeToString(Long.serializer(), postId))
            }
            _httpClient.get(_requestBuilder).also {
                _db.onClientRepoDoorMessageHttpResponse(it, _repo.config.json)
            }
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { "$path: request failed" }
        }

        return _dao.getDiscussionPostAndAuthorNameById(postId)
    }

    /**
     * Like insertAsync: a local write inside the change monitor for "DiscussionPost", with no HTTP
     * call.
     */
    override suspend fun update(post: DiscussionPost) = _repo.withRepoChangeMonitorAsync("DiscussionPost") {
        _dao.update(post)
    }

    /**
     * A null firstName is still sent: it is encoded as the JSON literal null, while "Ann" is sent
     * quoted as "Ann" including the quote marks.
     */
    override suspend fun findByName(firstName: String?): List<DiscussionPost>  {

        val path = "DiscussionPostDao/findByName"
        try {
            val _requestBuilder = HttpRequestBuilder().apply {
                setRepoUrl(_repo.config, "DiscussionPostDao/findByName")
                doorNodeIdHeader(_repo)
                header("cache-control", "no-store")
                parameter("firstName", _repo.config.json.encodeToString(String.serializer().nullable, firstName))
            }
            _httpClient.get(_requestBuilder).also {
                _db.onClientRepoDoorMessageHttpResponse(it, _repo.config.json)
            }
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { "$path: request failed" }
        }

        // The local query receives the same possibly-null firstName that was sent to the server.
        return _dao.findByName(firstName)
    }

 }
