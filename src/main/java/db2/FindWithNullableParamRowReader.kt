/*
 * Builds a non-null ExampleEntity2 from the current row of the captured result set by column name,
 * ignoring the invoke argument. Values are read into locals, then copied onto a new entity in
 * apply.
 */
package db2

import com.ustadmobile.door.jdbc.ext.getIntNullable
import java.sql.ResultSet

class FindWithNullableParamRowReader(private val _result: ResultSet) : (ResultSet) -> ExampleEntity2 {
    override fun invoke(it: ResultSet): ExampleEntity2 {
        val _tmp_uid = _result.getLong("uid")
        val _tmp_name = _result.getString("name")
        val _tmp_someNumber = _result.getLong("someNumber")
        val _tmp_checked = _result.getBoolean("checked")
        // Only this column keeps SQL NULL as null; the getLong and getBoolean reads above turn
        // NULL into 0 or false.
        val _tmp_rewardsCardNumber = _result.getIntNullable(
            "rewardsCardNumber")
        return ExampleEntity2().apply {
            uid = _tmp_uid
            name = _tmp_name
            someNumber = _tmp_someNumber
            checked = _tmp_checked
            rewardsCardNumber = _tmp_rewardsCardNumber
        }
    }
}
