/*
 * Runs a parameterised update, with newName bound to placeholder 1 and num to placeholder 2, and
 * returns the affected-row count from executeUpdate.
 */
package db2

import java.sql.PreparedStatement

internal class UpdateByParam(
    private val newName: String,
    private val num: Long
) : (PreparedStatement) -> Int {
    override operator fun invoke(_stmt: PreparedStatement): Int {
        _stmt.setString(1, newName)
        _stmt.setLong(2, num)
        return _stmt.executeUpdate()
    }
}
