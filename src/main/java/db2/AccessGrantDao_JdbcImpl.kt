/*
 * Concrete AccessGrantDao that only keeps the RoomDatabase passed to it.
 */
package db2

import com.ustadmobile.door.room.RoomDatabase

class AccessGrantDao_JdbcImpl(
    val _db: RoomDatabase
) : AccessGrantDao()
