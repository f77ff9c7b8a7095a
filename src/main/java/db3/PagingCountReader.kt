package db3

import java.sql.ResultSet

internal class PagingCountReader(private val _result: ResultSet): (ResultSet) -> Int {
    override fun invoke(p1: ResultSet): Int {
        // Reads the constructor's ResultSet, not p1; SQL NULL yields 0.
        return _result.getInt(1)
    }
}
