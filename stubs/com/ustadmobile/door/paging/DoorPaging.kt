// Stand-in for the database runtime this project imports (not served by any registry here): paging
// sources over local rows (offset keys), over a repository pull, and over HTTP, and paging over HTTP.
package com.ustadmobile.door.paging

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.ustadmobile.door.DoorDatabaseRepository
import com.ustadmobile.door.room.InvalidationTracker
import com.ustadmobile.door.room.RoomDatabase
import io.github.aakira.napier.Napier
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

const val HEADER_PAGING_END_REACHED = "door-paging-end-reached"

/**
 * A PagingSource whose key is the row offset. It is invalidated when one of its tables changes.
 */
abstract class DoorLimitOffsetPagingSource<T : Any>(
    val db: RoomDatabase,
    val tableNames: Array<String>,
) : PagingSource<Int, T>() {

    private val observer = object : InvalidationTracker.Observer(tableNames) {
        override fun onInvalidated(tables: Set<String>) {
            invalidate()
        }
    }

    init {
        db.invalidationTracker.addObserver(observer)
        registerInvalidatedCallback { db.invalidationTracker.removeObserver(observer) }
    }

    abstract suspend fun loadRows(_limit: Int, _offset: Int): List<T>

    abstract suspend fun countRows(): Int

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> {
        val key = params.key ?: 0
        val offset = if(params is LoadParams.Prepend) maxOf(0, key - params.loadSize) else key
        val limit = if(params is LoadParams.Prepend) key - offset else params.loadSize
        return try {
            val count = countRows()
            val rows = loadRows(limit, offset)
            LoadResult.Page(
                data = rows,
                prevKey = if(offset > 0) maxOf(0, offset - params.loadSize) else null,
                nextKey = if(offset + rows.size < count) offset + rows.size else null,
                itemsBefore = offset,
                itemsAfter = maxOf(0, count - offset - rows.size),
            )
        }catch(e: CancellationException) {
            throw e
        }catch(e: Exception) {
            LoadResult.Error(e)
        }
    }

    override fun getRefreshKey(state: PagingState<Int, T>): Int? {
        return state.anchorPosition?.let { maxOf(0, it - state.config.initialLoadSize / 2) }
    }
}

class PagingSourceLoadPageData<V>(val data: List<V>, val endOfPaginationReached: Boolean)

/**
 * Loads one page for an HTTP answer: its rows, and whether it was the last.
 */
suspend fun <K : Any, V : Any> PagingSource<K, V>.loadPageDataForHttp(
    params: PagingSource.LoadParams<K>
): PagingSourceLoadPageData<V> {
    return when(val result = load(params)) {
        is PagingSource.LoadResult.Page -> PagingSourceLoadPageData(result.data,
            if(params is PagingSource.LoadParams.Prepend) result.prevKey == null else result.nextKey == null)
        is PagingSource.LoadResult.Error -> throw result.throwable
        is PagingSource.LoadResult.Invalid -> PagingSourceLoadPageData(emptyList(), true)
    }
}

fun HttpResponse.endOfPaginationReached(): Boolean =
    headers[HEADER_PAGING_END_REACHED]?.toBoolean() ?: false

/**
 * On each load, runs the pull (which brings the server's page into the local database), then loads
 * the page from the local source. A failed pull is logged and the local rows are loaded.
 */
class DoorRepositoryReplicatePullPagingSource<V : Any>(
    val repo: DoorDatabaseRepository,
    val repoPath: String,
    val localSource: PagingSource<Int, V>,
    val onLoadHttp: suspend (params: PagingSource.LoadParams<Int>) -> Boolean,
) : PagingSource<Int, V>() {

    init {
        localSource.registerInvalidatedCallback { invalidate() }
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, V> {
        try {
            onLoadHttp(params)
        }catch(e: CancellationException) {
            throw e
        }catch(e: Exception) {
            Napier.v(e, "DoorLog") { "$repoPath: pull failed, loading local rows" }
        }
        return localSource.load(params)
    }

    override fun getRefreshKey(state: PagingState<Int, V>): Int? = localSource.getRefreshKey(state)
}

/**
 * Loads each page from the HTTP response body that toJsonResponse wrote. With a fallback source, a
 * failed request loads from the fallback instead.
 */
class DoorRepositoryHttpRequestPagingSource<V : Any>(
    val valueDeserializationStrategy: DeserializationStrategy<List<V>>,
    val json: Json,
    val onLoadHttp: suspend (params: PagingSource.LoadParams<Int>) -> HttpResponse,
    val fallbackSource: PagingSource<Int, V>?,
) : PagingSource<Int, V>() {

    constructor(
        valueDeserializationStrategy: DeserializationStrategy<List<V>>,
        json: Json,
        onLoadHttp: suspend (params: PagingSource.LoadParams<Int>) -> HttpResponse,
    ) : this(valueDeserializationStrategy, json, onLoadHttp, null)

    init {
        fallbackSource?.registerInvalidatedCallback { invalidate() }
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, V> {
        return try {
            val response = onLoadHttp(params)
            check(response.status.isSuccess()) { "HTTP status ${response.status}" }
            val body = json.parseToJsonElement(response.bodyAsText()).jsonObject
            fun key(name: String) = body[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.int
            LoadResult.Page(
                data = json.decodeFromJsonElement(valueDeserializationStrategy, body.getValue("data")),
                prevKey = key("prevKey"),
                nextKey = key("nextKey"),
                itemsBefore = key("itemsBefore") ?: LoadResult.Page.COUNT_UNDEFINED,
                itemsAfter = key("itemsAfter") ?: LoadResult.Page.COUNT_UNDEFINED,
            )
        }catch(e: CancellationException) {
            throw e
        }catch(e: Exception) {
            fallbackSource?.load(params) ?: LoadResult.Error(e)
        }
    }

    override fun getRefreshKey(state: PagingState<Int, V>): Int? {
        return state.anchorPosition?.let { maxOf(0, it - state.config.initialLoadSize / 2) }
    }
}
