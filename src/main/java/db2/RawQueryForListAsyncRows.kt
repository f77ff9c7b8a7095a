/*
 * Converts the result set of rawQueryForListAsync into ExampleEntity2 objects, one per row,
 * filling uid, name, someNumber, checked and rewardsCardNumber from columns of those names.
 */
package db2

import com.ustadmobile.door.jdbc.ext.getIntNullable
import com.ustadmobile.door.jdbc.ext.mapRows
import java.sql.ResultSet

@Suppress("ClassName", "RedundantVisibilityModifier", "UNCHECKED_CAST", "LocalVariableName",
    "REDUNDANT_INLINE_SUSPEND_FUNCTION_TYPE", "KotlinRedundantDiagnosticSuppress")
public object RawQueryForListAsyncRows : (ResultSet) -> List<ExampleEntity2> {
    public override fun invoke(_result: ResultSet): List<ExampleEntity2> = _result.mapRows {
        val _tmp_uid = _result.getLong("uid")
        val _tmp_name = _result.getString("name")
        val _tmp_someNumber = _result.getLong("someNumber")
        // A NULL checked column reads as false and a NULL someNumber as 0, as the JDBC getters
        // specify.
        val _tmp_checked = _result.getBoolean("checked")
        // Read through getIntNullable so that a missing card number stays null.
        val _tmp_rewardsCardNumber = _result.getIntNullable("rewardsCardNumber")
        ExampleEntity2().apply {
            this.uid = _tmp_uid
            this.name = _tmp_name
            this.someNumber = _tmp_someNumber
            this.checked = _tmp_checked
            this.rewardsCardNumber = _tmp_rewardsCardNumber
        }
    }
}
