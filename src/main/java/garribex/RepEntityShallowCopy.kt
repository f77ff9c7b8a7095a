/*
 * Copies six RepEntity fields into a new instance, passes it to block, then returns it.
 */
package garribex

fun RepEntity.shallowCopy(block: (RepEntity) -> Unit) = RepEntity().also{
	it.rePrimaryKey = this.rePrimaryKey

	it.reLastChangedBy = this.reLastChangedBy

	it.reLastChangeTime = this.reLastChangeTime

	it.reNumField = this.reNumField

	it.reString = this.reString

	it.reBoolean = this.reBoolean

	block(it)
}
