/*
 * Returns column 1 of the current row as an Int, where JDBC maps SQL NULL to 0.
 */
package db2

import java.sql.ResultSet

class FindSingleNotNullablePrimitiveAsyncRowMapper(private val _resultSet: ResultSet): (ResultSet) -> Int {
    override fun invoke(it: ResultSet): Int {
         return _resultSet.getInt(1)
    }
}
