/*
 * Turns each row of a result set into a new ExampleEntity2, reading columns by name, so the column
 * order of the query does not matter.
 */
package db2

import com.ustadmobile.door.jdbc.ext.getIntNullable
import com.ustadmobile.door.jdbc.ext.mapRows
import java.sql.ResultSet

val findByMinSomeNumberRowMapper: (ResultSet) -> List<ExampleEntity2> = { _result ->
    _result.mapRows {
        val _tmp_uid = _result.getLong("uid")
        val _tmp_name = _result.getString("name")
        // getLong and getBoolean give 0 and false for SQL NULL.
        val _tmp_someNumber = _result.getLong("someNumber")
        val _tmp_checked = _result.getBoolean("checked")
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
