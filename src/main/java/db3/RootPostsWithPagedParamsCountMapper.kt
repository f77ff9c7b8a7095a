/*
 * Gives the count from the result's first row through its reader, or 0 when there is no row.
 */
package db3

import com.ustadmobile.door.jdbc.ext.mapNextRow

import java.sql.ResultSet

public object RootPostsWithPagedParamsCountMapper :
    (ResultSet) -> Int {
  public override fun invoke(_result: ResultSet): Int =
      _result.mapNextRow(0, RootPostsWithPagedParamsCountReader(_result))
}
