/*
 * Suspending update that binds newName to placeholder 1 and num to placeholder 2, then returns the
 * row count reported by executeUpdateAsyncKmp.
 */
package db2

import com.ustadmobile.door.jdbc.ext.executeUpdateAsyncKmp
import java.sql.PreparedStatement

internal class UpdateByParamAsync(
    private val newName: String,
    private val num: Long
) : suspend (PreparedStatement) -> Int {
    override suspend operator fun invoke(_stmt: PreparedStatement): Int {
        _stmt.setString(1, newName)
        _stmt.setLong(2, num)
        return _stmt.executeUpdateAsyncKmp()
    }
}
