package db3

import com.ustadmobile.door.room.RoomDatabase

/**
 * The ExampleDb3 database: its JdbcImpl, DoorWrapper and Repo each give these five DAOs.
 */
abstract class ExampleDb3 : RoomDatabase() {

    abstract val exampleEntity3Dao: ExampleEntity3Dao

    abstract val discussionPostDao: DiscussionPostDao

    abstract val memberDao: MemberDao

    abstract val badgeDao: BadgeDao

    abstract val statementEntityDao: StatementEntityDao
}
