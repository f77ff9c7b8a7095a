/*
 * Builds a suspendable block that binds a uid to the first parameter and runs the query
 * asynchronously. It then maps only the first result row to a RepEntity.
 */
package garribex

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

fun findByUidAsyncStatement(
    uid: Long,
): suspend PreparedStatement.()->
    RepEntity? = {
    setLong(1, uid)
    executeQueryAsyncKmp().useResults {  _result ->
        _result.mapNextRow(null)  {
            // Under JDBC, getLong, getInt and getBoolean return 0 or false for SQL NULL, so a NULL
            // column cannot be told apart from a real zero or false.
            val _tmp_rePrimaryKey = _result.getLong("rePrimaryKey")
            val _tmp_reLastChangedBy = _result.getLong("reLastChangedBy")
            val _tmp_reLastChangeTime = _result.getLong("reLastChangeTime")
            val _tmp_reNumField = _result.getInt("reNumField")
            val _tmp_reString = _result.getString("reString")
            val _tmp_reBoolean = _result.getBoolean("reBoolean")
            RepEntity().apply {
                this.rePrimaryKey= _tmp_rePrimaryKey
                this.reLastChangedBy= _tmp_reLastChangedBy
                this.reLastChangeTime= _tmp_reLastChangeTime
                this.reNumField= _tmp_reNumField
                this.reString= _tmp_reString
                this.reBoolean= _tmp_reBoolean
            }
        }
    }
}
