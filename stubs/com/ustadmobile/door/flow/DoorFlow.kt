// Stand-in for the database runtime this project imports (not served by any registry here): a query
// as a Flow that runs again when one of its tables changes.
package com.ustadmobile.door.flow

import com.ustadmobile.door.room.InvalidationTracker
import com.ustadmobile.door.room.RoomDatabase
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Runs the query, then runs it again each time the tracker reports a change to one of the tables,
 * until the collector stops.
 */
fun <T> RoomDatabase.doorFlow(tables: Array<String>, block: suspend () -> T): Flow<T> = flow {
    val changes = Channel<Unit>(Channel.CONFLATED)
    val observer = object : InvalidationTracker.Observer(tables) {
        override fun onInvalidated(tables: Set<String>) {
            changes.trySend(Unit)
        }
    }
    invalidationTracker.addObserver(observer)
    try {
        emit(block())
        for(change in changes) {
            emit(block())
        }
    }finally {
        invalidationTracker.removeObserver(observer)
    }
}
