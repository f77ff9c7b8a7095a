/*
 * Builds a list of DiscussionPostAndNumReplies by giving mapRows one row reader bound to that same
 * result set.
 */
package db3

import com.ustadmobile.door.jdbc.ext.mapRows

import java.sql.ResultSet

public object RootPostAndNumRepliesAsFlowRowsMapper :
    (ResultSet) -> List<DiscussionPostAndNumReplies> {
  public override fun invoke(_result: ResultSet): List<DiscussionPostAndNumReplies> =
      _result.mapRows(RootPostAndNumRepliesAsFlowRowReader(_result))
}
