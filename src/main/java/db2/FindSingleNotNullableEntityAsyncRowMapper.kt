/*
 * Builds one ExampleEntity2 from the current row by column label, so the query must return columns
 * named uid, name, someNumber, checked and rewardsCardNumber.
 */
package db2

import com.ustadmobile.door.jdbc.ext.getIntNullable
import java.sql.ResultSet

class FindSingleNotNullableEntityAsyncRowMapper(private val _resultSet: ResultSet): (ResultSet) -> ExampleEntity2 {
    /**
     * Reads from the result set given to the constructor, not the argument it, so both must be the
     * same cursor.
     */
    override fun invoke(it: ResultSet): ExampleEntity2 {
        return ExampleEntity2().apply {
            // Per JDBC, getLong and getBoolean give 0 and false for SQL NULL, while getString
            // gives null.
            this.uid = _resultSet.getLong("uid")
            this.name= _resultSet.getString("name")
            this.someNumber= _resultSet.getLong("someNumber")
            this.checked= _resultSet.getBoolean("checked")
            this.rewardsCardNumber= _resultSet.getIntNullable("rewardsCardNumber")
         }
    }
}
