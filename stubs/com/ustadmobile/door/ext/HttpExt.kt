// Stand-in for the database runtime this project imports (not served by any registry here): request
// building for repositories, and paging parameters and pages over HTTP.
package com.ustadmobile.door.ext

import androidx.paging.PagingSource
import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.RepositoryConfig
import com.ustadmobile.door.http.DoorJsonRequest
import com.ustadmobile.door.http.DoorJsonResponse
import com.ustadmobile.door.http.HEADER_DB_VERSION
import com.ustadmobile.door.http.HEADER_NODE_AUTH
import com.ustadmobile.door.http.HEADER_NODE_ID
import com.ustadmobile.door.paging.HEADER_PAGING_END_REACHED
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

private const val PARAM_PAGING_KEY = "pagingKey"
private const val PARAM_PAGING_LOAD_SIZE = "pagingLoadSize"
private const val PARAM_PAGING_LOAD_TYPE = "pagingLoadType"

fun HttpRequestBuilder.setRepoUrl(repoConfig: RepositoryConfig, repoPath: String) {
    url(repoConfig.endpoint.trimEnd('/') + "/" + repoPath.trimStart('/'))
}

/**
 * The repository's node id and auth, and the version of its database.
 */
fun HttpRequestBuilder.doorNodeIdHeader(repo: DoorDatabaseRepository) {
    header(HEADER_NODE_ID, repo.config.nodeId.toString())
    header(HEADER_NODE_AUTH, repo.config.auth)
    header(HEADER_DB_VERSION, repo.db.dbVersion.toString())
}

fun <T> HttpRequestBuilder.setBodyJson(json: Json, serializer: SerializationStrategy<T>, value: T) {
    setBody(TextContent(json.encodeToString(serializer, value), ContentType.Application.Json))
}

private fun PagingSource.LoadParams<*>.typeName() = when(this) {
    is PagingSource.LoadParams.Append -> "append"
    is PagingSource.LoadParams.Prepend -> "prepend"
    is PagingSource.LoadParams.Refresh -> "refresh"
}

fun <K : Any> HttpRequestBuilder.pagingSourceLoadParameters(
    json: Json,
    keySerializer: KSerializer<K?>,
    loadParams: PagingSource.LoadParams<K>,
) {
    parameter(PARAM_PAGING_KEY, json.encodeToString(keySerializer, loadParams.key))
    parameter(PARAM_PAGING_LOAD_SIZE, loadParams.loadSize.toString())
    parameter(PARAM_PAGING_LOAD_TYPE, loadParams.typeName())
}

/**
 * The paging load params that pagingSourceLoadParameters put in the query; no load size is a client
 * error.
 */
fun <K : Any> DoorJsonRequest.requirePagingSourceLoadParams(
    json: Json,
    keySerializer: KSerializer<K?>,
): PagingSource.LoadParams<K> {
    val key = queryParam(PARAM_PAGING_KEY)?.let { json.decodeFromString(keySerializer, it) }
    val loadSize = queryParam(PARAM_PAGING_LOAD_SIZE)?.toIntOrNull()
        ?: throw IllegalArgumentException("Request has no $PARAM_PAGING_LOAD_SIZE")
    return when(queryParam(PARAM_PAGING_LOAD_TYPE)) {
        "append" -> PagingSource.LoadParams.Append(key ?: throw IllegalArgumentException("Append needs a key"), loadSize, false)
        "prepend" -> PagingSource.LoadParams.Prepend(key ?: throw IllegalArgumentException("Prepend needs a key"), loadSize, false)
        else -> PagingSource.LoadParams.Refresh(key, loadSize, false)
    }
}

/**
 * A LoadResult as a JSON body: a page's data, keys and item counts; an error or invalid result as an
 * error status.
 */
fun <K : Any, V : Any> PagingSource.LoadResult<K, V>.toJsonResponse(
    json: Json,
    nodeId: Long,
    keySerializer: KSerializer<K?>,
    dataSerializer: KSerializer<List<V>>,
): DoorJsonResponse {
    val headers = listOf(HEADER_NODE_ID to nodeId.toString())
    return when(this) {
        is PagingSource.LoadResult.Page -> DoorJsonResponse(
            body = buildJsonObject {
                put("data", json.encodeToJsonElement(dataSerializer, data))
                put("prevKey", json.encodeToJsonElement(keySerializer, prevKey))
                put("nextKey", json.encodeToJsonElement(keySerializer, nextKey))
                put("itemsBefore", JsonPrimitive(itemsBefore))
                put("itemsAfter", JsonPrimitive(itemsAfter))
            }.toString(),
            headers = headers + (HEADER_PAGING_END_REACHED to (nextKey == null).toString()),
        )
        is PagingSource.LoadResult.Error -> DoorJsonResponse.newErrorResponse(500, throwable.message ?: "")
        is PagingSource.LoadResult.Invalid -> DoorJsonResponse.newErrorResponse(409, "Paging source invalid")
    }
}
