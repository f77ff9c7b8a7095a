/*
 * Builds a suspendable block that binds a whole string list as one SQL array parameter and runs
 * the query asynchronously. It maps every returned row to a RepEntity.
 */
package garribex

import com.ustadmobile.door.ext.createArrayOrProxyArrayOf
import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapRows
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

fun findInStringListStatement(
    strList: List<String>,
): suspend PreparedStatement.()->
    List<RepEntity> = {
    setArray(1, connection.createArrayOrProxyArrayOf("TEXT", strList.toTypedArray()))
    executeQueryAsyncKmp().useResults {  _result ->
        _result.mapRows  {
            // Of these reads, only getString can give null for a SQL NULL, which suits a nullable
            // reString; the other reads fall back to 0 or false.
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
