/*
 * Returns the first column of the current row as an Int, read from the constructor's result set.
 */
package db3

import java.sql.ResultSet

@Suppress("PropertyName")
class NumPostsSinceTimeHttpOnlyRowMapper(private val resultSet: ResultSet): (ResultSet) -> Int{
    override fun invoke(row: ResultSet): Int {
        return resultSet.getInt(1)
    }
}
