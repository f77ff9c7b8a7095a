/*
 * Maps the rows of a bound raw query into ExampleEntity2WithExampleLinkEntity objects, each
 * carrying a nested ExampleLinkEntity built from the eeUid and fkValue columns. The class is used
 * as a function over a PreparedStatement: invoke binds the query's arguments with the DAO's _db,
 * runs the query and maps the rows into a list.
 */
package db2

import com.ustadmobile.door.DoorQuery
import com.ustadmobile.door.jdbc.ext.getIntNullable
import com.ustadmobile.door.jdbc.ext.mapRows
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

internal class RawQueryForListWithEmbeddedVals(
    private val query: DoorQuery,
    private val dao: ExampleDao2_JdbcImpl
) : (PreparedStatement) -> List<ExampleEntity2WithExampleLinkEntity> {
    override operator fun invoke(_stmt: PreparedStatement): List<ExampleEntity2WithExampleLinkEntity> {
        // The arguments must be bound before executeQuery runs, so this call has to come first.
        query.bindToPreparedStmt(_stmt, dao._db)
        return _stmt.executeQuery().useResults { _result ->
            _result.mapRows {
                val mappedObj_uid = _result.getLong("uid")
                val mappedObj_name = _result.getString("name")
                val mappedObj_someNumber = _result.getLong("someNumber")
                val mappedObj_checked = _result.getBoolean("checked")
                val mappedObj_rewardsCardNumber = _result.getIntNullable("rewardsCardNumber")
                // The embedded link is only created when at least one of its columns is not null
                var mappedObj_link_nullCount = 0
                val mappedObj_link_eeUid = _result.getLong("eeUid")
                // wasNull reports only on the column read just before it, so each check must come
                // straight after its getLong; getLong itself gives 0 for a SQL NULL.
                if(_result.wasNull()) mappedObj_link_nullCount++
                val mappedObj_link_fkValue = _result.getLong("fkValue")
                if(_result.wasNull()) mappedObj_link_nullCount++
                val mappedObj_link_wasNull = mappedObj_link_nullCount == 2
                 ExampleEntity2WithExampleLinkEntity().apply{			
            uid = mappedObj_uid
            name = mappedObj_name
            someNumber = mappedObj_someNumber
            checked = mappedObj_checked
            rewardsCardNumber = mappedObj_rewardsCardNumber
            if(!mappedObj_link_wasNull) {
                link = ExampleLinkEntity().apply{
                    eeUid = mappedObj_link_eeUid
                    fkValue = mappedObj_link_fkValue
                }
            }
        }
            }
        }
    }
}
