/*
 * Builds an ExampleEntity2 from the current row of the result set captured at construction,
 * reading each column by name. The invoke argument is never read. All five values go into locals
 * first, then fill a new entity through apply.
 */
package db2

import com.ustadmobile.door.jdbc.ext.getIntNullable
import java.sql.ResultSet

class FindWithNullableIntAsyncRowReader(
    private val _result: ResultSet,
) : (ResultSet) -> ExampleEntity2? {
    override fun invoke(it: ResultSet): ExampleEntity2? {
        val _tmp_uid = _result.getLong("uid")
        val _tmp_name = _result.getString("name")
        val _tmp_someNumber = _result.getLong("someNumber")
        val _tmp_checked = _result.getBoolean("checked")
        // getLong and getBoolean give 0 or false for SQL NULL, so only this column can come back
        // as null.
        val _tmp_rewardsCardNumber = _result.getIntNullable("rewardsCardNumber")
        return ExampleEntity2().apply {
            uid = _tmp_uid
            name = _tmp_name
            someNumber = _tmp_someNumber
            checked = _tmp_checked
            rewardsCardNumber = _tmp_rewardsCardNumber
            }
        }
}
