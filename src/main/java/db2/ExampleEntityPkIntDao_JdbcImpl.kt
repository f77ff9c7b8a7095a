/*
 * Concrete ExampleEntityPkIntDao that only keeps the RoomDatabase passed to it.
 */
package db2

import com.ustadmobile.door.room.RoomDatabase

class ExampleEntityPkIntDao_JdbcImpl(
    val _db: RoomDatabase
) : ExampleEntityPkIntDao()
