/*
 * Binds uid to the single placeholder of a data-changing statement and returns the row count from
 * executeUpdate.
 */
package db2

import java.sql.PreparedStatement

class InsertFromSelectQueryStatement(
    private val uid: Int,
) : (PreparedStatement) -> Int {
    override fun invoke(_stmt: PreparedStatement): Int {
        _stmt.setInt(1, this.uid)
        return _stmt.executeUpdate()
    }
}
