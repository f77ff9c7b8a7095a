/*
 * Extension functions on DiscussionPostDao that each serve one DAO query over HTTP. Each reads its
 * arguments from the query string or the body using the server's Json, calls the matching DAO
 * method and builds a DoorJsonResponse. Most pack the rows they read as DoorReplicationEntity
 * items inside a DoorMessage sent from this node (getDoorWrapperNodeId) to the calling node
 * (requireNodeId), so the client gets rows to store. Some return a plain JSON value or a raw page
 * instead. Paging handlers read load params with nullable Int keys and report in a header whether
 * the end of the data was reached. No state is kept between calls; each handler uses only the
 * request's db and serverConfig.
 */
package db3

import androidx.paging.PagingSource
import com.ustadmobile.door.ext.requirePagingSourceLoadParams
import com.ustadmobile.door.ext.toJsonResponse
import com.ustadmobile.door.ext.getDoorWrapper
import com.ustadmobile.door.ext.getDoorWrapperNodeId
import com.ustadmobile.door.http.DoorHttpServerConfig
import com.ustadmobile.door.http.DoorJsonRequest
import com.ustadmobile.door.http.DoorJsonResponse
import com.ustadmobile.door.log.DoorLogLevel
import com.ustadmobile.door.message.DoorMessage
import com.ustadmobile.door.paging.loadPageDataForHttp
import com.ustadmobile.door.replication.DoorReplicationEntity
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

/**
 * Query values are parsed as JSON text, so postUid=42 gives 42L, a missing postUid gives 0L, and a
 * non-numeric value makes decodeFromString throw. The result goes out as a nullable
 * DiscussionPost, not a DoorMessage, so a missing row yields the body null with the door-node-id
 * header still set.
 */
suspend fun DiscussionPostDao.findByUidAsyncOverHttp_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _postUid: Long = request.queryParam("postUid")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _doorNodeId = request.db.getDoorWrapperNodeId()
val _result = this.findByUidAsyncOverHttp(_postUid)
return DoorJsonResponse(
body = json.encodeToString(DiscussionPost.serializer().nullable, _result),
headers = listOf("door-node-id" to _doorNodeId.toString()))
}

/**
 * Each joined row is split into its post and its poster, and null parts are dropped. All posts
 * come first, then all members, so 3 replies with 2 known posters give 5 entities. Members are not
 * deduplicated, so a poster with two replies is sent twice. Throughout the file, DiscussionPost
 * rows are tagged 543 and Member rows 544.
 */
suspend fun DiscussionPostDao.findAllRepliesWithPosterMember_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _postUid: Long = request.queryParam("postUid")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _result: List<DiscussionPostAndPosterMember> = this.findAllRepliesWithPosterMember(_postUid)
val _entitiesSent = _result.map { it.discussionPost }.filterNotNull().map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
}.plus(_result.map { it.posterMember }.filterNotNull().map {
    DoorReplicationEntity(544, 0L,
        json.encodeToJsonElement(Member.serializer(), it).jsonObject)
})
val _doorNodeId = request.db.getDoorWrapperNodeId()
return DoorJsonResponse(
body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
request.requireNodeId(), _entitiesSent)),
headers = listOf("door-node-id" to _doorNodeId.toString()))
}

/**
 * first() takes only the flow's current emission, so the client gets a one-off snapshot rather
 * than a stream. From there it matches findAllRepliesWithPosterMember.
 */
suspend fun DiscussionPostDao.findAllRepliesWithPosterMemberAsFlow_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _postUid: Long = request.queryParam("postUid")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _result: List<DiscussionPostAndPosterMember> = this.findAllRepliesWithPosterMemberAsFlow(_postUid).first()
val _entitiesSent = _result.map { it.discussionPost }.filterNotNull().map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
}.plus(_result.map { it.posterMember }.filterNotNull().map {
    DoorReplicationEntity(544, 0L,
        json.encodeToJsonElement(Member.serializer(), it).jsonObject)
})
val _doorNodeId = request.db.getDoorWrapperNodeId()
return DoorJsonResponse(
body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
request.requireNodeId(), _entitiesSent)),
headers = listOf("door-node-id" to _doorNodeId.toString()))
}

/**
 * The single nullable result is wrapped in listOf so the same map and filterNotNull chain can be
 * reused. A null result or null parts give an empty entity list, which still goes out as a normal
 * DoorMessage rather than an error.
 */
suspend fun DiscussionPostDao.findByUidWithPosterMember_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _postUid: Long = request.queryParam("postUid")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _result: DiscussionPostAndPosterMember? = this.findByUidWithPosterMember(_postUid)
val _entitiesSent = listOf(_result).map { it?.discussionPost }.filterNotNull().map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
}.plus(listOf(_result).map { it?.posterMember }.filterNotNull().map {
    DoorReplicationEntity(544, 0L,
        json.encodeToJsonElement(Member.serializer(), it).jsonObject)
})
val _doorNodeId = request.db.getDoorWrapperNodeId()
return DoorJsonResponse(
body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
request.requireNodeId(), _entitiesSent)),
headers = listOf("door-node-id" to _doorNodeId.toString()))
}

/**
 * first() collects just the current value of the flow. The wrapping and filtering then match
 * findByUidWithPosterMember.
 */
suspend fun DiscussionPostDao.findByUidWithPosterMemberAsFlow_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _postUid: Long = request.queryParam("postUid")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _result: DiscussionPostAndPosterMember? = this.findByUidWithPosterMemberAsFlow(_postUid).first()
val _entitiesSent = listOf(_result).map { it?.discussionPost }.filterNotNull().map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
}.plus(listOf(_result).map { it?.posterMember }.filterNotNull().map {
    DoorReplicationEntity(544, 0L,
        json.encodeToJsonElement(Member.serializer(), it).jsonObject)
})
val _doorNodeId = request.db.getDoorWrapperNodeId()
return DoorJsonResponse(
body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
request.requireNodeId(), _entitiesSent)),
headers = listOf("door-node-id" to _doorNodeId.toString()))
}

/**
 * The uids come from the request body as a JSON array, such as [1,2]. A missing body gives an
 * empty list, and the DAO is still called with it.
 */
suspend fun DiscussionPostDao.findByUidList_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _uids: List<Long> = request.bodyAsStringOrNull()?.let { json.decodeFromString(ListSerializer(Long.serializer()), it) } ?: mutableListOf()
val _result: List<DiscussionPostAndPosterMember> = this.findByUidList(_uids)
val _entitiesSent = _result.map { it.discussionPost }.filterNotNull().map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
}.plus(_result.map { it.posterMember }.filterNotNull().map {
    DoorReplicationEntity(544, 0L,
        json.encodeToJsonElement(Member.serializer(), it).jsonObject)
})
val _doorNodeId = request.db.getDoorWrapperNodeId()
return DoorJsonResponse(
body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
request.requireNodeId(), _entitiesSent)),
headers = listOf("door-node-id" to _doorNodeId.toString()))
}

/**
 * The since query parameter feeds the time argument and defaults to 0L. The count is sent as a
 * bare Int, so no rows are replicated, though the node id header is still set.
 */
suspend fun DiscussionPostDao.getNumPostsSinceTime_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _time: Long = request.queryParam("since")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _doorNodeId = request.db.getDoorWrapperNodeId()
val _result = this.getNumPostsSinceTime(_time)
return DoorJsonResponse(
body = json.encodeToString(Int.serializer(), _result),
headers = listOf("door-node-id" to _doorNodeId.toString()))
}

/**
 * Same shape as getNumPostsSinceTime but calls the HttpOnly DAO method; the count goes out as
 * plain Int JSON.
 */
suspend fun DiscussionPostDao.getNumPostsSinceTimeHttpOnly_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _time: Long = request.queryParam("since")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _doorNodeId = request.db.getDoorWrapperNodeId()
val _result = this.getNumPostsSinceTimeHttpOnly(_time)
return DoorJsonResponse(
body = json.encodeToString(Int.serializer(), _result),
headers = listOf("door-node-id" to _doorNodeId.toString()))
}

/**
 * requirePagingSourceLoadParams builds the load params from the request with a nullable Int key.
 * loadPageDataForHttp returns the page data and an endOfPaginationReached flag. That flag is
 * logged and sent as the door-paging-end-reached header ("true" or "false"), while the page rows
 * are sent as replication entities.
 */
suspend fun DiscussionPostDao.findAllPostAsPagingSource_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _time: Long = request.queryParam("since")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _loadParams = request.requirePagingSourceLoadParams(json, Int.serializer().nullable)
val _pagingSource = this.findAllPostAsPagingSource(_time)
val _pagedResult = _pagingSource.loadPageDataForHttp(_loadParams)
val _result = _pagedResult.data
serverConfig.logger.log(DoorLogLevel.VERBOSE, "DoorPaging: loaded from: ${_loadParams.key} endOfPaginationReached=${_pagedResult.endOfPaginationReached}")
val _entitiesSent = _result.map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
}
val _doorNodeId = request.db.getDoorWrapperNodeId()
return DoorJsonResponse(
body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
request.requireNodeId(), _entitiesSent)),
headers = listOf("door-node-id" to _doorNodeId.toString(),
"door-paging-end-reached" to _pagedResult.endOfPaginationReached.toString()))
}

/**
 * Unlike the paging handler above, this calls PagingSource.load directly. It turns the LoadResult
 * into the response with toJsonResponse, using an Int key serializer and a DiscussionPost list
 * serializer. The body is the page itself, not a DoorMessage. The node id is read before loading
 * so it can be passed in.
 */
suspend fun DiscussionPostDao.findAllPostAsNetworkOnlyPagingSource_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _time: Long = request.queryParam("since")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _loadParams = request.requirePagingSourceLoadParams(json, Int.serializer().nullable)
val _doorNodeId = request.db.getDoorWrapperNodeId()
val _pagingSource = this.findAllPostAsNetworkOnlyPagingSource(_time)
val _result = _pagingSource.load(_loadParams)
return _result.toJsonResponse(json, _doorNodeId, Int.serializer().nullable, ListSerializer(DiscussionPost.serializer()))
}

/**
 * Same flow as the network-only variant: one direct load with the request's params, then
 * toJsonResponse with the same key and list serializers.
 */
suspend fun DiscussionPostDao.findAllPostAsNetworkWithFallbackPagingSource_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _time: Long = request.queryParam("since")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _loadParams = request.requirePagingSourceLoadParams(json, Int.serializer().nullable)
val _doorNodeId = request.db.getDoorWrapperNodeId()
val _pagingSource = this.findAllPostAsNetworkWithFallbackPagingSource(_time)
val _result = _pagingSource.load(_loadParams)
return _result.toJsonResponse(json, _doorNodeId, Int.serializer().nullable, ListSerializer(DiscussionPost.serializer()))
}

/**
 * Two DAO calls are made. findAllRepliesForPost uses the calling node's id to get reply rows to
 * send, and then findPostAndNumReplies runs with postUid and sinceTime, which default to 0L.
 * Replies come first, followed by the main post if found. Only DiscussionPost rows reach the body;
 * no other field of DiscussionPostAndNumReplies is encoded.
 */
suspend fun DiscussionPostDao.findPostAndNumReplies_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _postUid: Long = request.queryParam("postUid")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _sinceTime: Long = request.queryParam("sinceTime")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _replicatePullResult: List<DiscussionPost> = this.findAllRepliesForPost(_postUid, request.requireNodeId())
val _result: DiscussionPostAndNumReplies? = this.findPostAndNumReplies(_postUid, _sinceTime)
val _entitiesSent = _replicatePullResult.map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
}.plus(listOf(_result?.discussionPost).filterNotNull().map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
})
val _doorNodeId = request.db.getDoorWrapperNodeId()
return DoorJsonResponse(
body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
request.requireNodeId(), _entitiesSent)),
headers = listOf("door-node-id" to _doorNodeId.toString()))
}

/**
 * The same load params drive a second paging source, findRootRepliesAsPagingSource, so its page
 * uses the same key and loadSize as the main query. For example, key 20 with loadSize 10 loads
 * that window from both. The door-paging-end-reached header reflects only the main source. Root
 * posts come before the reply rows.
 */
suspend fun DiscussionPostDao.findRootPostsAndNumRepliesAsPagingSource_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _loadParams = request.requirePagingSourceLoadParams(json, Int.serializer().nullable)
val _pagingSource = this.findRootPostsAndNumRepliesAsPagingSource()
val _pagedResult = _pagingSource.loadPageDataForHttp(_loadParams)
val _result = _pagedResult.data
serverConfig.logger.log(DoorLogLevel.VERBOSE, "DoorPaging: loaded from: ${_loadParams.key} endOfPaginationReached=${_pagedResult.endOfPaginationReached}")
val _replicatePullResult: PagingSource<Int, DiscussionPost> = this.findRootRepliesAsPagingSource()
val _replicatePullPageResult = _replicatePullResult.loadPageDataForHttp(_loadParams)
val _replicatePullResultData = _replicatePullPageResult.data
val _entitiesSent = _result.map { it.discussionPost }.filterNotNull().map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
}.plus(_replicatePullResultData.map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
})
val _doorNodeId = request.db.getDoorWrapperNodeId()
return DoorJsonResponse(
body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
request.requireNodeId(), _entitiesSent)),
headers = listOf("door-node-id" to _doorNodeId.toString(),
"door-paging-end-reached" to _pagedResult.endOfPaginationReached.toString()))
}

/**
 * Replies are not paged through a second PagingSource here. The load params are turned into an
 * offset and limit for findReplyPostsWithOffsetAndLimit, and the end-of-pagination header still
 * comes only from the main paged query.
 */
suspend fun DiscussionPostDao.findRootPostAndNumRepliesAsPagingSourceWithPagedParams_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _loadParams = request.requirePagingSourceLoadParams(json, Int.serializer().nullable)
val _pagingSource = this.findRootPostAndNumRepliesAsPagingSourceWithPagedParams()
val _pagedResult = _pagingSource.loadPageDataForHttp(_loadParams)
val _result = _pagedResult.data
serverConfig.logger.log(DoorLogLevel.VERBOSE, "DoorPaging: loaded from: ${_loadParams.key} endOfPaginationReached=${_pagedResult.endOfPaginationReached}")
// A null key means the first page, so the offset starts at 0. Key 40 with loadSize 20 asks for 20
// reply rows from offset 40.
val _replicatePullOffset: Int = _loadParams.key ?: 0
val _replicatePullLimit: Int = _loadParams.loadSize
val _replicatePullResult: List<DiscussionPost> = this.findReplyPostsWithOffsetAndLimit(_replicatePullOffset, _replicatePullLimit)
val _entitiesSent = _result.map { it.discussionPost }.filterNotNull().map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
}.plus(_replicatePullResult.map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
})
val _doorNodeId = request.db.getDoorWrapperNodeId()
return DoorJsonResponse(
body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
request.requireNodeId(), _entitiesSent)),
headers = listOf("door-node-id" to _doorNodeId.toString(),
"door-paging-end-reached" to _pagedResult.endOfPaginationReached.toString()))
}

/**
 * Permission is checked through MemberDao on the wrapped db, using postUid and the calling node's
 * id. If it is denied, a 403 is returned before findRepliesWithAuthCheck runs, so no rows are read
 * or sent.
 */
suspend fun DiscussionPostDao.findRepliesWithAuthCheck_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _postUid: Long = request.queryParam("postUid")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _accessGranted: Boolean = request.db.getDoorWrapper().getDaoByClass(MemberDao::class)
.checkMemberNodeHasPermission(_postUid, request.requireNodeId())
if(!_accessGranted){
    return DoorJsonResponse.newErrorResponse(403)
}
val _result: List<DiscussionPost> = this.findRepliesWithAuthCheck(_postUid)
val _entitiesSent = _result.map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
}
val _doorNodeId = request.db.getDoorWrapperNodeId()
return DoorJsonResponse(
body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
request.requireNodeId(), _entitiesSent)),
headers = listOf("door-node-id" to _doorNodeId.toString()))
}

/**
 * The author is looked up on its own through MemberDao and sent as a full Member row beside the
 * post. Either part may be missing, and each is dropped independently, so the message can hold
 * zero, one or two entities, with the post first.
 */
suspend fun DiscussionPostDao.getDiscussionPostAndAuthorName_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _postUid: Long = request.queryParam("postUid")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _result: DiscussionPostAndAuthorName? = this.getDiscussionPostAndAuthorName(_postUid)
val _replicatePullResult: Member? = request.db.getDoorWrapper().getDaoByClass(MemberDao::class)
.findAuthorByPostUid(_postUid)
val _entitiesSent = listOf(_result?.discussionPost).filterNotNull().map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
}.plus(listOf(_replicatePullResult).filterNotNull().map {
    DoorReplicationEntity(544, 0L,
        json.encodeToJsonElement(Member.serializer(), it).jsonObject)
})
val _doorNodeId = request.db.getDoorWrapperNodeId()
return DoorJsonResponse(
body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
request.requireNodeId(), _entitiesSent)),
headers = listOf("door-node-id" to _doorNodeId.toString()))
}

/**
 * The query parameter is named postId, not postUid, and its value is passed both to
 * getDiscussionPostAndAuthorNameById and to findAuthorByPostUid. Packing matches
 * getDiscussionPostAndAuthorName.
 */
suspend fun DiscussionPostDao.getDiscussionPostAndAuthorNameById_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _postId: Long = request.queryParam("postId")?.let { json.decodeFromString(Long.serializer(), it) } ?: 0L
val _result: DiscussionPostAndAuthorName? = this.getDiscussionPostAndAuthorNameById(_postId)
val _replicatePullResult: Member? = request.db.getDoorWrapper().getDaoByClass(MemberDao::class)
.findAuthorByPostUid(_postId)
val _entitiesSent = listOf(_result?.discussionPost).filterNotNull().map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
}.plus(listOf(_replicatePullResult).filterNotNull().map {
    DoorReplicationEntity(544, 0L,
        json.encodeToJsonElement(Member.serializer(), it).jsonObject)
})
val _doorNodeId = request.db.getDoorWrapperNodeId()
return DoorJsonResponse(
body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
request.requireNodeId(), _entitiesSent)),
headers = listOf("door-node-id" to _doorNodeId.toString()))
}

/**
 * firstName is decoded as a nullable JSON string, so the query value must be quoted, as in "Bob".
 * The bare word null and a missing parameter both pass null to findByName.
 */
suspend fun DiscussionPostDao.findByName_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse{
    val json = serverConfig.json
val _firstName: String? = request.queryParam("firstName")?.let { json.decodeFromString(String.serializer().nullable, it) }
val _result: List<DiscussionPost> = this.findByName(_firstName)
// The posters go too: the client's local query joins Member to answer.
val _entitiesSent = _result.map {
    DoorReplicationEntity(543, 0L,
        json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
}.plus(_result.map { it.posterMemberUid }.distinct().mapNotNull { (request.db as ExampleDb3).memberDao.findByUid(it) }.map {
    DoorReplicationEntity(544, 0L,
        json.encodeToJsonElement(Member.serializer(), it).jsonObject)
})
val _doorNodeId = request.db.getDoorWrapperNodeId()
return DoorJsonResponse(
body = json.encodeToString(DoorMessage.serializer(), DoorMessage(2, _doorNodeId,
request.requireNodeId(), _entitiesSent)),
headers = listOf("door-node-id" to _doorNodeId.toString()))
}
