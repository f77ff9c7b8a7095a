package db3

import kotlinx.serialization.Serializable

/**
 * A row of the Member table (replicated as table id 544).
 */
@Serializable
class Member {

    var memberUid: Long = 0

    var firstName: String? = null

    var lastName: String? = null

    var memberLastModified: Long = 0
}
