/*
 * Implements VanillaDao over a database it keeps, adding no members.
 */
package dbonly

import com.ustadmobile.door.room.RoomDatabase

class VanillaDao_JdbcImpl(
    val _db: RoomDatabase
) : VanillaDao()
