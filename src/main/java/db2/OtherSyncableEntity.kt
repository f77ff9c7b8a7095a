/*
 * Plain row type: a Long uid, five Int fields and a nullable string.
 */
package db2

class OtherSyncableEntity {

    var osUid: Long = 0

    var osLcb: Int = 0

    var osMcsn: Int = 0

    var osLcsn: Int = 0

    var otherFk: Int = 0

    var otherNum: Int = 0

    var otherStr: String? = null

}
