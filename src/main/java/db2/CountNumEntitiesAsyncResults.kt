/*
 * Maps the async count query's result set to an Int by reading column 1 of the next row.
 */
package db2

import com.ustadmobile.door.jdbc.ext.mapNextRow

import java.sql.ResultSet

@Suppress("DEPRECATION")
internal object CountNumEntitiesAsyncResults:(ResultSet)->Int {
    override fun invoke(_result:ResultSet):Int {
        return _result.mapNextRow(0, CountNumEntitiesAsyncRow(_result))
    }
}
