/*
 * Reads the first column of the captured result set's current row as a nullable Long via
 * getLongNullable.
 */
package db2

import com.ustadmobile.door.jdbc.ext.getLongNullable
import java.sql.ResultSet

class FindSingleNullablePrimitiveAsyncLongReader(private val _result: ResultSet) : (ResultSet) -> Long? {
    override fun invoke(it: ResultSet): Long? = _result.getLongNullable(1)
}
