/*
 * Open row type; rewardsCardNumber is nullable, matching the IS NULL queries on it.
 */
package db2

open class ExampleEntity2 {

    var uid: Long = 0

    var name: String? = null

    var someNumber: Long = 0

    var checked: Boolean = false

    var rewardsCardNumber: Int? = null

}
