package db3

import com.ustadmobile.door.jdbc.ext.mapNextRow
import java.sql.ResultSet

/**
 * Row mapper for a query that returns a single count( ) column; 0 when there is no row.
 */
fun countRootRepliesRows(_result: ResultSet): Int {
    with(_result) {
        // Reads the first column by position, independent of the column's alias.
        return mapNextRow(0){
            _result.getInt(1)
        }
    }
}
