package db2

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

/**
 * Binds minNumber as parameter 1, then maps rows with findByMinSomeNumberRowMapper.
 */
suspend fun findAllWithRewardNumberAsListQuery(
    _stmt: PreparedStatement,
    minNumber: Int,
): List<ExampleEntity2> {
    _stmt.setInt(1, minNumber)
    return _stmt.executeQueryAsyncKmp().useResults(findByMinSomeNumberRowMapper)
}
