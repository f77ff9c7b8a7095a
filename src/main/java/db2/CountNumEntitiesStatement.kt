/*
 * Executes the count statement synchronously and passes its results to CountNumEntitiesResults,
 * yielding one Int.
 */
package db2

import com.ustadmobile.door.jdbc.ext.useResults

import java.sql.PreparedStatement

internal object CountNumEntitiesStatement:(PreparedStatement)->Int {
    override fun invoke(_stmt:PreparedStatement):Int {
        return _stmt.executeQuery().useResults(CountNumEntitiesResults)
    }
}
