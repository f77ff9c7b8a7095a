package db3

import kotlinx.serialization.Serializable

/**
 * A row of the ExampleEntity3 table (replicated as table id 542).
 */
@Serializable
class ExampleEntity3 {

    var eeUid: Long = 0

    var cardNumber: Int = 0

    var name: String? = null

    var lastUpdatedTime: Long = 0

    var nullableNumber: Int? = null
}
