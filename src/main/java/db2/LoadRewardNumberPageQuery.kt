/*
 * Fetches one page of ExampleEntity2 rows: minNumber, _limit and _offset fill the statement's
 * three placeholders, and each row is built the same way as in findByMinSomeNumberRowMapper.
 */
package db2

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.getIntNullable
import com.ustadmobile.door.jdbc.ext.mapRows
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

suspend fun loadRewardNumberPageQuery(
    _stmt: PreparedStatement,
    minNumber: Int,
    _limit: Int,
    _offset: Int,
): List<ExampleEntity2> {
    // The binding order must follow the order in which the placeholders appear in the statement's
    // SQL.
    _stmt.setInt(1, minNumber)
    _stmt.setInt(2, _limit)
    _stmt.setInt(3, _offset)
    return _stmt.executeQueryAsyncKmp().useResults { _result ->
        _result.mapRows {
            val _tmp_uid = _result.getLong("uid")
            val _tmp_name = _result.getString("name")
            val _tmp_someNumber = _result.getLong("someNumber")
            val _tmp_checked = _result.getBoolean("checked")
            // Read with the nullable getter, unlike the other numeric columns, which give 0 on SQL
            // NULL.
            val _tmp_rewardsCardNumber = _result.getIntNullable("rewardsCardNumber")
            ExampleEntity2().apply {
                uid = _tmp_uid
                name = _tmp_name
                someNumber = _tmp_someNumber
                checked = _tmp_checked
                rewardsCardNumber = _tmp_rewardsCardNumber
            }
        }
    }
}
