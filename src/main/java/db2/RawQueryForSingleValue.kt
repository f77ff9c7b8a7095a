/*
 * Reads at most one ExampleEntity2 from a bound raw query. invoke binds the query's arguments
 * through the DAO's _db, runs the query and maps one row through mapNextRow, with null passed as
 * the value to use when there is no row.
 */
package db2

import com.ustadmobile.door.DoorQuery
import com.ustadmobile.door.jdbc.ext.getIntNullable
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

internal class RawQueryForSingleValue(
    private val query: DoorQuery,
    private val dao: ExampleDao2_JdbcImpl
) : (PreparedStatement) -> ExampleEntity2? {
    override operator fun invoke(_stmt: PreparedStatement): ExampleEntity2? {
        query.bindToPreparedStmt(_stmt, dao._db)
        return _stmt.executeQuery().useResults { _result ->
            _result.mapNextRow(null) {
                // getLong gives 0 for a SQL NULL in uid or someNumber, and getBoolean gives false
                // for checked, so those NULLs cannot be told apart from real values.
                val mappedObj_uid = _result.getLong("uid")
                val mappedObj_name = _result.getString("name")
                val mappedObj_someNumber = _result.getLong("someNumber")
                val mappedObj_checked = _result.getBoolean("checked")
                // Only rewardsCardNumber is read with a nullable getter.
                val mappedObj_rewardsCardNumber = _result.getIntNullable("rewardsCardNumber")
                 ExampleEntity2().apply{			
            uid = mappedObj_uid
            name = mappedObj_name
            someNumber = mappedObj_someNumber
            checked = mappedObj_checked
            rewardsCardNumber = mappedObj_rewardsCardNumber
        }
            }
        }
    }
}
