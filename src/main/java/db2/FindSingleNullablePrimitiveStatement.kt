/*
 * Binds the Int greaterThan to the first placeholder and runs the query synchronously. It then
 * maps the result set through FindSingleNullablePrimitiveRowMapper inside useResults to get a
 * nullable Int.
 */
package db2

import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

/**
 * @see FindSingleNullablePrimitiveRowMapper
 */
class FindSingleNullablePrimitiveStatement(
    private val greaterThan: Int,
) : (PreparedStatement)->Int? {
    override fun invoke(__stmt: PreparedStatement): Int? {
        __stmt.setInt(1, this.greaterThan)
        val __queryResult = __stmt.executeQuery()
        return __queryResult.useResults(FindSingleNullablePrimitiveRowMapper)
    }
}
