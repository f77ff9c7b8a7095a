/*
 * Declares a database whose only DAO accessor is vanillaDao.
 */
package dbonly

import com.ustadmobile.door.room.RoomDatabase

abstract class VanillaDatabase : RoomDatabase() {

    abstract val vanillaDao: VanillaDao

}
