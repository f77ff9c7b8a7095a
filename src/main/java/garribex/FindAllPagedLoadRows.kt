/*
 * Builds a suspendable block that binds a limit and an offset to a prepared statement, runs the
 * query asynchronously inside useResults and maps every result row to a RepEntity list.
 */
package garribex

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.mapRows
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

/**
 * The limit goes to parameter 1 and the offset to parameter 2, so the SQL must list its
 * placeholders in that order; for example, limit 10 with offset 20 returns the eleventh page of
 * ten rows.
 */
fun findAllPagedLoadRows(
    _limit: Int,
    _offset: Int,
): suspend PreparedStatement.()-> List<RepEntity> = {
    setInt(1, _limit)
    setInt(2, _offset)
    executeQueryAsyncKmp().useResults {  _result ->
        _result.mapRows  {
            // Columns are read by label, so the query must return these exact names, in any order.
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
