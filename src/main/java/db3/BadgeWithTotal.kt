package db3

/**
 * A Badge with the total column that BadgeDao.findBadgeByUid selects beside it.
 */
class BadgeWithTotal : Badge() {

    var total: Int = 0
}
