/*
 * Does the same uid lookup and mapping as findByUidStatement's async counterpart, but calls the
 * blocking executeQuery, so the block runs synchronously on the caller's thread.
 */
package garribex

import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

fun findByUidStatement(
    uid: Long,
): PreparedStatement.()->
    RepEntity? = {
    setLong(1, uid)
    executeQuery().useResults {  _result ->
        _result.mapNextRow(null)  {
            // The column labels must match the query's select list exactly.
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
