/*
 * Turns the next row of a result set into one ExampleEntity2 through
 * FindWithNullableIntAsyncRowReader, passing null to mapNextRow as the default value.
 */
package db2

import com.ustadmobile.door.jdbc.ext.mapNextRow
import java.sql.ResultSet

object FindWithNullableIntAsyncMapper: (ResultSet) -> ExampleEntity2? {
    override fun invoke(_result: ResultSet): ExampleEntity2? = _result.mapNextRow(null) {
            FindWithNullableIntAsyncRowReader(_result).invoke(it)
        }

}
