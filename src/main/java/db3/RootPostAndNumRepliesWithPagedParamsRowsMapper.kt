/*
 * Wraps the result set in a paged-params row reader bound to that same set and passes it to
 * mapRows to get the list.
 */
package db3

import com.ustadmobile.door.jdbc.ext.mapRows

import java.sql.ResultSet

public object RootPostAndNumRepliesWithPagedParamsRowsMapper :
    (ResultSet) -> List<DiscussionPostAndNumReplies> {
  public override fun invoke(_result: ResultSet): List<DiscussionPostAndNumReplies> =
      _result.mapRows(RootPostAndNumRepliesWithPagedParamsRowReader(_result))
}
