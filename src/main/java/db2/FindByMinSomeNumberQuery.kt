/*
 * Binds minNumber to the first parameter of a statement the caller prepared, runs the query
 * asynchronously and turns its results into a list with a shared row mapper.
 */
package db2

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

class FindByMinSomeNumberQuery(
    private val minNumber: Long,
) {
  suspend operator fun invoke(stmt: PreparedStatement): List<ExampleEntity2> {
    stmt.setLong(1, minNumber)
    return stmt.executeQueryAsyncKmp().useResults(findByMinSomeNumberRowMapper)
  }
}
