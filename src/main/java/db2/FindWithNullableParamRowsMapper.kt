/*
 * Maps every row of a result set into a list of ExampleEntity2, creating a
 * FindWithNullableParamRowReader for each row.
 */
package db2

import com.ustadmobile.door.jdbc.ext.mapRows
import java.sql.ResultSet

object FindWithNullableParamRowsMapper : (ResultSet) -> List<ExampleEntity2> {
    override fun invoke(_result: ResultSet): List<ExampleEntity2> = _result.mapRows {
        FindWithNullableParamRowReader(_result).invoke(it)
    }
}
