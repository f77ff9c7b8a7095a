/*
 * Reads column 1 as an Int from the result set given at construction, not the row argument.
 */
package db2

import java.sql.ResultSet

@Suppress("FunctionName", "DEPRECATION")
internal class CountNumEntitiesAsyncRow(val _result: ResultSet):(ResultSet) -> Int {
    override fun invoke(row: ResultSet): Int {
        return _result.getInt(1)
    }
}
