/*
 * Abstract badge DAO with an async insert and a lookup returning BadgeWithTotal.
 */
package db3

abstract class BadgeDao {

    abstract suspend fun insertAsync(badge: Badge): Long

    abstract suspend fun findBadgeByUid(uid: Long): BadgeWithTotal?
}
