/*
 * Builds and binds an insert that skips any row whose uid already exists. Postgres uses ON
 * CONFLICT (uid) DO NOTHING and SQLite uses INSERT OR IGNORE; any other database type throws.
 */
package db2

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.EntityInsertionAdapter
import com.ustadmobile.door.jdbc.ext.setIntNullable
import com.ustadmobile.door.room.RoomDatabase

import java.sql.PreparedStatement

@Suppress("LocalVariableName", "DEPRECATION", "unused", "UnsafeCastFromDynamic", "ClassName")
 class InsertAdapterExampleEntity2Ignore(_db: RoomDatabase): EntityInsertionAdapter<ExampleEntity2>(_db) {
    override fun makeSql(returnsId: Boolean): String {
        return when(dbType) {
            // RETURNING uid follows the conflict clause, so a skipped row returns no uid.
            DoorDbType.POSTGRES -> "INSERT INTO ExampleEntity2 (uid, name, someNumber, checked, rewardsCardNumber) VALUES(COALESCE(?,nextval('ExampleEntity2_uid_seq')), ?, ?, ?, ?) ON CONFLICT (uid) DO NOTHING"+(if(returnsId) " RETURNING uid" else "")
            DoorDbType.SQLITE -> "INSERT  OR IGNORE INTO ExampleEntity2 (uid, name, someNumber, checked, rewardsCardNumber) VALUES(?, ?, ?, ?, ?)"
            else -> throw IllegalArgumentException("Unsupported db type")
        }
    }

    override fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: ExampleEntity2) {
        // Binding uid 0 as null makes COALESCE draw a new uid from ExampleEntity2_uid_seq on
        // Postgres, while a nonzero uid is inserted as given.
        if(entity.uid == 0L) {
            stmt.setObject(1, null)
        }else {
            stmt.setLong(1, entity.uid)
        }
        stmt.setString(2, entity.name)
        stmt.setLong(3, entity.someNumber)
        stmt.setBoolean(4, entity.checked)
        stmt.setIntNullable(5, entity.rewardsCardNumber)
    }
}
