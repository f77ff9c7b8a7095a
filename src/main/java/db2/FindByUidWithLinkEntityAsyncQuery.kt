/*
 * Looks up one ExampleEntity2WithExampleLinkEntity by uid: binds uid as the first parameter, runs
 * the query asynchronously and maps the first row, or returns null when there is none. The
 * entity's own columns are copied straight across. The two link columns decide whether an
 * ExampleLinkEntity is attached at all.
 */
package db2

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.getIntNullable
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement
import java.sql.ResultSet

class FindByUidWithLinkEntityAsyncQuery(
    private val uid: Long,
) {
  suspend operator fun invoke(stmt: PreparedStatement): ExampleEntity2WithExampleLinkEntity? {
    stmt.setLong(1, uid)
    return stmt.executeQueryAsyncKmp().useResults {_result: ResultSet ->
        _result.mapNextRow(null) {
          var _tmp_uid = _result.getLong("uid")
          var _tmp_name = _result.getString("name")
          var _tmp_someNumber = _result.getLong("someNumber")
          var _tmp_checked = _result.getBoolean("checked")
          var _tmp_rewardsCardNumber = _result.getIntNullable("rewardsCardNumber")
          // Count null columns of the embedded link entity
          var _tmp_ExampleLinkEntity_nullCount = 0
          // For a NULL column getLong gives 0, so wasNull is checked right after each read to tell
          // a missing link value apart from a real 0.
          var _tmp_eeUid = _result.getLong("eeUid")
          if(_result.wasNull()) {
              _tmp_ExampleLinkEntity_nullCount++
          }
          var _tmp_fkValue = _result.getLong("fkValue")
          if(_result.wasNull()) {
              _tmp_ExampleLinkEntity_nullCount++
          }
          // Example: if eeUid and fkValue are both NULL, the count is 2 and no link is set. If
          // eeUid is 5 and fkValue is NULL, the count is 1, so a link is built with fkValue 0.
          val _tmp_ExampleLinkEntity_isAllNull = (_tmp_ExampleLinkEntity_nullCount == 2)
          val __entity = ExampleEntity2WithExampleLinkEntity()
          __entity.uid = _tmp_uid
          __entity.name = _tmp_name
          __entity.someNumber = _tmp_someNumber
          __entity.checked = _tmp_checked
          __entity.rewardsCardNumber = _tmp_rewardsCardNumber
          // Only attach the link when at least one of its columns is not null
          if(!_tmp_ExampleLinkEntity_isAllNull) {
              val __entity1 = ExampleLinkEntity()
              __entity1.eeUid = _tmp_eeUid
              __entity1.fkValue = _tmp_fkValue
              __entity.link = __entity1
          }
          __entity
        }
    }
  }
}
