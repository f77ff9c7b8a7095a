/*
 * This is the blocking version of the list delete. It binds each entity's uid as parameter 1, adds
 * executeUpdate's count to numChanges, and commits once after all the deletes.
 */
package db2

import java.sql.PreparedStatement

import kotlin.jvm.internal.Ref

internal class DeleteListStatement(val deleteList:List<ExampleEntity2>, val numChanges: Ref.IntRef):(PreparedStatement)->Unit {
    override fun invoke(_stmt:PreparedStatement) {
        _stmt.connection.autoCommit = false
        deleteList.forEach {
            _stmt.setLong(1, it.uid)
            numChanges.element += _stmt.executeUpdate()
        }
        _stmt.connection.commit()
    }
}
