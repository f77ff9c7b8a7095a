package db3

import com.ustadmobile.door.jdbc.ext.mapNextRow
import java.sql.ResultSet

object PagingCountMapper: (ResultSet) -> Int {
    override fun invoke(_result: ResultSet): Int {
        // Reads one row only; the count is its first column.
        return _result.mapNextRow(0) {
            PagingCountReader(_result).invoke(it)
        }
    }
}
