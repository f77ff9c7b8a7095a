/*
 * Mutable holder for a row with a two-part key, code1 and code2, and an optional name.
 */
package garribex

class CompositePkEntity {

    var code1: Long = 0

    var code2: Long = 0

    var name: String? = null
}
