/*
 * Declares a database exposing three DAOs: repDao, compositePkDao and repWithAttachmentDao.
 */
package garribex

import com.ustadmobile.door.room.RoomDatabase

abstract class GarriBex : RoomDatabase() {

    abstract val repDao: RepDao

    abstract val compositePkDao: CompositePkDao

    abstract val repWithAttachmentDao: RepWithAttachmentDao
}
