package db3

import kotlinx.serialization.Serializable

/**
 * A row of the StatementEntity table, keyed by uidHi and uidLo (replicated as table id 12121).
 */
@Serializable
class StatementEntity {

    var uidHi: Long = 0

    var uidLo: Long = 0

    var lct: Long = 0

    var name: String? = null
}
