/*
 * Mutable holder for one attachment row; the DoorWrapper sets waUid and waVersionId when it
 * writes.
 */
package garribex

class RepEntityWithAttachment {

    var waUid: Long = 0

    var waVersionId: Long = 0

    var waAttachmentUri: String? = null

    var waMd5: String? = null

    var waSize: Int = 0
}
