/*
 * Declares blocking insert, replace, update and lookup on RepEntityWithAttachment, plus a suspend
 * insert; both insert forms return a Long.
 */
package garribex

abstract class RepWithAttachmentDao {

    abstract fun insert(entityWithAttachment: RepEntityWithAttachment): Long

    abstract suspend fun insertAsync(entityWithAttachment: RepEntityWithAttachment): Long

    abstract fun replace(entityWithAttachment: RepEntityWithAttachment)

    abstract fun update(entity: RepEntityWithAttachment)

    abstract fun findByUid(uid: Long): RepEntityWithAttachment?
}
