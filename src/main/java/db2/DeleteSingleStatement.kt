/*
 * Deletes one entity by binding its uid as parameter 1. The affected row count is added to
 * numChanges, so the total accumulates across calls.
 */
package db2

import java.sql.PreparedStatement

import kotlin.jvm.internal.Ref

internal class DeleteSingleStatement(val entity:ExampleEntity2, val numChanges: Ref.IntRef):(PreparedStatement) ->
        Unit {
    override fun invoke(_stmt:PreparedStatement) {
        _stmt.setLong(1, entity.uid)
        numChanges.element += _stmt.executeUpdate()

    }
}
