/*
 * Returns a mapper that reads column 1 of the given ResultSet as a Long.
 */
package garribex

import java.sql.ResultSet

fun selectSyncNodeIdMapper(
    _result: ResultSet,
): (ResultSet) -> Long = {
    _result.getLong(1)
}
