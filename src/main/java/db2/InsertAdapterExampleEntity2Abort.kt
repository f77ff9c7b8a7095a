/*
 * Builds the plain INSERT for ExampleEntity2, which has no conflict clause, so the database
 * decides what happens to a duplicate uid. makeSql chooses the SQL by database type, and
 * bindPreparedStmtToEntity fills the five parameters in column order.
 */
package db2

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.EntityInsertionAdapter
import com.ustadmobile.door.jdbc.ext.setIntNullable
import com.ustadmobile.door.room.RoomDatabase

import java.sql.PreparedStatement

@Suppress("DEPRECATION", "unused", "ClassName", "LocalVariableName", "UnsafeCastFromDynamic")
 class InsertAdapterExampleEntity2Abort(_db: RoomDatabase): EntityInsertionAdapter<ExampleEntity2>(_db) {
    override fun makeSql(returnsId: Boolean): String {
        return when(dbType) {
            // On Postgres, COALESCE falls back to nextval of ExampleEntity2_uid_seq when the uid
            // is null. " RETURNING uid" is appended only when returnsId is true.
            DoorDbType.POSTGRES -> "INSERT INTO ExampleEntity2 (uid, name, someNumber, checked, rewardsCardNumber) VALUES(COALESCE(?,nextval('ExampleEntity2_uid_seq')), ?, ?, ?, ?)"+
            (if(returnsId) " RETURNING uid" else "")
            DoorDbType.SQLITE -> "INSERT INTO ExampleEntity2 (uid, name, someNumber, checked, rewardsCardNumber) VALUES(?, ?, ?, ?, ?)"
            else -> throw IllegalArgumentException("Unsupported db type")
        }
    }

    override fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: ExampleEntity2) {
        // A uid of 0 means none has been assigned yet, so it is bound as SQL null. For example,
        // uid 0 becomes null and takes the next sequence value on Postgres, while uid 42 is bound
        // as 42.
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
