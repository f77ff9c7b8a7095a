/*
 * Stores and reads RepEntityWithAttachment rows over JDBC on SQLite or PostgreSQL. Two insertion
 * adapters share the same column order and binding. One does a plain insert for insert and
 * insertAsync. The other upserts for replace. The update and findByUid methods prepare their own
 * statements on the database given to the constructor, and a waUid of 0 is treated as no key yet.
 */
package garribex

import com.ustadmobile.door.DoorDbType
import com.ustadmobile.door.EntityInsertionAdapter
import com.ustadmobile.door.PreparedStatementConfig
import com.ustadmobile.door.ext.prepareAndUseStatement
import com.ustadmobile.door.jdbc.ext.mapNextRow
import com.ustadmobile.door.jdbc.ext.useResults
import com.ustadmobile.door.room.RoomDatabase
import java.sql.PreparedStatement

class RepWithAttachmentDao_JdbcImpl(
    val _db: RoomDatabase,
) : RepWithAttachmentDao() {

    /**
     * Plain insert adapter: inserting a waUid that already exists violates the key and fails
     * instead of overwriting the stored row.
     */
    val _insertAdapterRepEntityWithAttachment_abort: EntityInsertionAdapter<RepEntityWithAttachment> = object : EntityInsertionAdapter<RepEntityWithAttachment>(_db) {

        override fun makeSql(returnsId: Boolean): String {
            // Any dbType other than SQLite or PostgreSQL throws. Only PostgreSQL
            // appends RETURNING, and only when an id is asked for.
            return when (dbType) {
                DoorDbType.SQLITE -> "INSERT INTO RepEntityWithAttachment (waUid, waVersionId, waAttachmentUri, waMd5, waSize) VALUES(?, ?, ?, ?, ?)"
                // On PostgreSQL a NULL first parameter falls back to the table's sequence, so an
                // entity with waUid 0 gets the next sequence value as its key.
                DoorDbType.POSTGRES -> "INSERT INTO RepEntityWithAttachment (waUid, waVersionId, waAttachmentUri, waMd5, waSize) VALUES(COALESCE(?,nextval('RepEntityWithAttachment_waUid_seq')), ?, ?, ?, ?)" +
                    (if (returnsId) " RETURNING waUid" else "")
                else -> throw IllegalArgumentException("Unsupported db type")
            }
        }

        override fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: RepEntityWithAttachment) {
            // Zero is bound as NULL so the database assigns the key (through COALESCE on
            // PostgreSQL) instead of storing a literal 0.
            if(entity.waUid == 0L) {
                stmt.setObject(1, null)
            }else {
                stmt.setLong(1, entity.waUid)
            }
            stmt.setLong(2, entity.waVersionId)
            stmt.setString(3, entity.waAttachmentUri)
            stmt.setString(4, entity.waMd5)
            stmt.setInt(5, entity.waSize)
        }
    }

    /**
     * Upsert adapter: same bindings as the insert adapter, but a conflicting waUid replaces the
     * stored row.
     */
    val _insertAdapterRepEntityWithAttachment_upsert: EntityInsertionAdapter<RepEntityWithAttachment> = object : EntityInsertionAdapter<RepEntityWithAttachment>(_db) {

        override fun makeSql(returnsId: Boolean): String {
            return  when (dbType) {
                // SQLite's INSERT OR REPLACE deletes the conflicting row and inserts a new one,
                // while PostgreSQL's ON CONFLICT updates the four other columns in place.
                DoorDbType.SQLITE -> "INSERT OR REPLACE INTO RepEntityWithAttachment (waUid, waVersionId, waAttachmentUri, waMd5, waSize) VALUES(?, ?, ?, ?, ?)"

                DoorDbType.POSTGRES -> "INSERT INTO RepEntityWithAttachment (waUid, waVersionId, waAttachmentUri, waMd5, waSize) VALUES(COALESCE(?,nextval('RepEntityWithAttachment_waUid_seq')), ?, ?, ?, ?) ON CONFLICT (waUid) DO UPDATE SET waVersionId = excluded.waVersionId,waAttachmentUri = excluded.waAttachmentUri,waMd5 = excluded.waMd5,waSize = excluded.waSize" +
                    (if (returnsId) " RETURNING waUid" else "")

                else -> throw IllegalArgumentException("Unsupported db type")
            }
        }

        // Parameter positions must follow the column list in makeSql, which is identical for both
        // adapters.
        override fun bindPreparedStmtToEntity(stmt: PreparedStatement, entity: RepEntityWithAttachment) {
            if(entity.waUid == 0L) {
                stmt.setObject(1, null)
            }else {
                stmt.setLong(1, entity.waUid)
            }
            stmt.setLong(2, entity.waVersionId)
            stmt.setString(3, entity.waAttachmentUri)
            stmt.setString(4, entity.waMd5)
            stmt.setInt(5, entity.waSize)
        }
    }

    override fun insert(entityWithAttachment: RepEntityWithAttachment): Long {
        return _insertAdapterRepEntityWithAttachment_abort.insertAndReturnId(entityWithAttachment)
    }

    override suspend fun insertAsync(entityWithAttachment: RepEntityWithAttachment): Long {
        return _insertAdapterRepEntityWithAttachment_abort.insertAndReturnIdAsync(entityWithAttachment)
    }

    /**
     * No id is returned here, so callers that need a generated key should use insert or
     * insertAsync instead.
     */
    override fun replace(entityWithAttachment: RepEntityWithAttachment) {
        _insertAdapterRepEntityWithAttachment_upsert.insert(entityWithAttachment)
    }

    /**
     * Unlike the adapters, a waUid of 0 is bound as 0 here, so it only matches a row stored under
     * key 0. The affected-row count is discarded, so an unmatched uid changes nothing and raises
     * no error.
     */
    override fun update(entity: RepEntityWithAttachment) {
        val _sql = "UPDATE RepEntityWithAttachment SET waVersionId = ?, waAttachmentUri = ?, waMd5 = ?, waSize = ? WHERE waUid = ?"
        _db.prepareAndUseStatement(_sql) { _stmt ->
            _stmt.setLong(1, entity.waVersionId)
            _stmt.setString(2, entity.waAttachmentUri)
            _stmt.setString(3, entity.waMd5)
            _stmt.setInt(4, entity.waSize)
            // waUid comes last because it fills the WHERE placeholder after the four SET columns.
            _stmt.setLong(5, entity.waUid)
            _stmt.executeUpdate()
        }
    }

    override fun findByUid(uid: Long): RepEntityWithAttachment? {
        return _db.prepareAndUseStatement(PreparedStatementConfig("""
        SELECT RepEntityWithAttachment.*
          FROM RepEntityWithAttachment
         WHERE waUid = ?
    """, readOnly = true)) { _stmt ->
            _stmt.setLong(1, uid)
            _stmt.executeQuery().useResults { _result ->
                _result.mapNextRow(null) {
                    // Columns are read by name, so the order of SELECT * does not matter. A SQL
                    // NULL becomes 0 for the numeric columns and null for the strings.
                    val _tmp_waUid = _result.getLong("waUid")
                    val _tmp_waVersionId = _result.getLong("waVersionId")
                    val _tmp_waAttachmentUri = _result.getString("waAttachmentUri")
                    val _tmp_waMd5 = _result.getString("waMd5")
                    val _tmp_waSize = _result.getInt("waSize")
                    RepEntityWithAttachment().apply {
                        waUid = _tmp_waUid
                        waVersionId = _tmp_waVersionId
                        waAttachmentUri = _tmp_waAttachmentUri
                        waMd5 = _tmp_waMd5
                        waSize = _tmp_waSize
                    }
                }
            }
        }
    }
}
