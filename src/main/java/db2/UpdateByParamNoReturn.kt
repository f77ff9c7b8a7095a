/*
 * Binds newName and number to the first and second placeholders of an update, then returns the row
 * count that executeUpdate reports.
 */
package db2

import java.sql.PreparedStatement

internal class UpdateByParamNoReturn(
    private val newName: String,
    private val number: Long
) : (PreparedStatement) -> Int {
    override operator fun invoke(_stmt: PreparedStatement): Int {
        _stmt.setString(1, newName)
        _stmt.setLong(2, number)
        return _stmt.executeUpdate()
    }
}
