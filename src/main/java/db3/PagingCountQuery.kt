package db3

import com.ustadmobile.door.jdbc.ext.executeQueryAsyncKmp
import com.ustadmobile.door.jdbc.ext.useResults
import java.sql.PreparedStatement

suspend fun countPagingRows(_stmt: PreparedStatement, since: Long): Int {
    // since binds the first placeholder; the result is one count.
    _stmt.setLong(1, since)
    return _stmt.executeQueryAsyncKmp().useResults(PagingCountMapper)
}
