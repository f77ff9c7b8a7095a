/*
 * Builds and binds an insert that overwrites any existing row with the same uid. makeSql produces
 * the SQL for each database type, and bindPreparedStmtToEntity binds uid, name, someNumber,
 * checked and rewardsCardNumber in that order.
 */
package db2

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.EntityInsertionAdapter
import com.ustadmobile.door.jdbc.ext.setIntNullable
import com.ustadmobile.door.room.RoomDatabase

import java.sql.PreparedStatement

@Suppress("UnsafeCastFromDynamic", "DEPRECATION", "unused", "LocalVariableName", "ClassName")
 class InsertAdapterExampleEntity2Upsert(_db: RoomDatabase): EntityInsertionAdapter<ExampleEntity2>(_db) {
    override fun makeSql(returnsId: Boolean): String {
        return when(dbType) {
            // When a conflict occurs, Postgres updates every non-key column from excluded, which
            // holds the values that were about to be inserted. With returnsId, RETURNING uid is
            // appended after the update clause.
            DoorDbType.POSTGRES -> "INSERT INTO ExampleEntity2 (uid, name, someNumber, checked, rewardsCardNumber) VALUES(COALESCE(?,nextval('ExampleEntity2_uid_seq')), ?, ?, ?, ?) ON CONFLICT (uid) DO UPDATE SET name = excluded.name,someNumber = excluded.someNumber,checked = excluded.checked,rewardsCardNumber = excluded.rewardsCardNumber"+(if(returnsId) " RETURNING uid" else "")
            // On a uid conflict, SQLite's INSERT OR REPLACE deletes the existing row and inserts
            // the new one rather than updating it in place.
            DoorDbType.SQLITE -> "INSERT OR REPLACE INTO ExampleEntity2 (uid, name, someNumber, checked, rewardsCardNumber) VALUES(?, ?, ?, ?, ?)"
            else -> throw IllegalArgumentException("Unsupported db type")
        }
    }

    override fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: ExampleEntity2) {
        // A uid of 0 is bound as null so that Postgres assigns the next sequence value; any other
        // uid is bound unchanged and may overwrite an existing row.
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
