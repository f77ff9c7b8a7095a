/*
 * Deletes each listed entity by uid, reusing one prepared statement, and adds every affected row
 * count to numChanges.
 */
package db2

import com.ustadmobile.door.jdbc.ext.executeUpdateAsyncKmp

import java.sql.PreparedStatement

import kotlin.jvm.internal.Ref

internal suspend fun deleteListAsync(_stmt:PreparedStatement, deleteList:List<ExampleEntity2>, numChanges:
        Ref.IntRef) {
    // Turning off autocommit lets all the deletes run in one transaction, which is committed once
    // after the loop.
    _stmt.connection.autoCommit = false
    deleteList.forEach {
        _stmt.setLong(1, it.uid)
        numChanges.element += _stmt.executeUpdateAsyncKmp()
    }
    _stmt.connection.commit()
}
