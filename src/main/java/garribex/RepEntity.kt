/*
 * Mutable holder for the six fields of one RepEntity row.
 */
package garribex

class RepEntity {

    var rePrimaryKey: Long = 0

    var reLastChangedBy: Long = 0

    var reLastChangeTime: Long = 0

    var reNumField: Int = 0

    var reString: String? = null

    var reBoolean: Boolean = false
}
