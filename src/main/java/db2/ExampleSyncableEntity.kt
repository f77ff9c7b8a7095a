/*
 * Open row type: a Long uid, four Int fields, a nullable name and a Boolean flag.
 */
package db2

open class ExampleSyncableEntity {

    var esUid: Long = 0

    var esLcsn: Int = 0

    var esMcsn: Int = 0

    var esLcb: Int = 0

    var esNumber: Int = 0

    var esName: String? = null

    var publik: Boolean = false

}
