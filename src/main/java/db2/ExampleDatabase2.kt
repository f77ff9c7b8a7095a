/*
 * Abstract Room database with six DAO accessors that subclasses supply. ServerMain opens it
 * through ExampleDatabase2_JdbcImpl and wraps it with the node id.
 */
package db2

import com.ustadmobile.door.room.RoomDatabase

abstract class ExampleDatabase2 : RoomDatabase() {

    abstract fun exampleSyncableDao(): ExampleSyncableDao

    abstract fun exampleDao2(): ExampleDao2

    abstract fun exampleLinkedEntityDao(): ExampleLinkEntityDao

    abstract fun examlpeDaoWithInterface(): ExampleDaoWithInterface

    abstract fun exampleEntityPkIntDao(): ExampleEntityPkIntDao

    abstract fun accessGrantDao(): AccessGrantDao

}
