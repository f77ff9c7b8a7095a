/*
 * Returns column 1 of the current row as an Int, read from the constructor's result set.
 */
package db3

import java.sql.ResultSet

public class RootPostsWithPagedParamsCountReader(private
        val _result: ResultSet) : (ResultSet) -> Int {
  public override fun invoke(it: ResultSet): Int = _result.getInt(1)
}
