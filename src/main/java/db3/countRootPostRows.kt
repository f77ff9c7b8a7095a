package db3

import com.ustadmobile.door.jdbc.ext.mapNextRow
import java.sql.ResultSet

/**
 * Row mapper for a query that returns a single count( ) column; 0 when there is no row.
 */
fun countRootPostRows(_result: ResultSet): Int {
    with(_result) {
        // Index 1 is the first column, so its alias does not matter.
        return mapNextRow(0){
            _result.getInt(1)
        }
    }
}
