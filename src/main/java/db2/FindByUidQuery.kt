/*
 * This is the blocking form of the uid lookup: it binds uid as the first parameter and runs the
 * query on the calling thread. It builds an ExampleEntity2 from the first row, or returns null
 * when there is none.
 */
package db2

import com.ustadmobile.door.jdbc.ext.getIntNullable
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement
import java.sql.ResultSet

class FindByUidQuery(
    private val uid: Long,
) {
  operator fun invoke(stmt: PreparedStatement): ExampleEntity2? {
    stmt.setLong(1, uid)
    return stmt.executeQuery().useResults {_result: ResultSet ->
        _result.mapNextRow(null) {
          var _tmp_uid = _result.getLong("uid")
          var _tmp_name = _result.getString("name")
          var _tmp_someNumber = _result.getLong("someNumber")
          var _tmp_checked = _result.getBoolean("checked")
          // The nullable read keeps a NULL rewards card number as null, while the number and
          // boolean columns above fall back to 0 or false.
          var _tmp_rewardsCardNumber = _result.getIntNullable("rewardsCardNumber")
          val __entity = ExampleEntity2()
          __entity.uid = _tmp_uid
          __entity.name = _tmp_name
          __entity.someNumber = _tmp_someNumber
          __entity.checked = _tmp_checked
          __entity.rewardsCardNumber = _tmp_rewardsCardNumber
          __entity
        }
    }
  }
}
