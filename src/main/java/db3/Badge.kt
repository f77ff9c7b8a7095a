package db3

import kotlinx.serialization.Serializable

/**
 * A row of the Badge table (replicated as table id 1702).
 */
@Serializable
open class Badge {

    var badgeUid: Long = 0

    var badgeName: String? = null

    var badgePoints: Int = 0

    var badgeLastChangeTime: Long = 0
}
