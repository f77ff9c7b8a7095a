package db3

abstract class MemberDao {

    abstract suspend fun insertAsync(member: Member): Long

    abstract suspend fun findByUid(memberUid: Long): Member?

    /**
     * True when the member whose uid is nodeId posted the post postUid or a reply to it.
     */
    abstract suspend fun checkMemberNodeHasPermission(postUid: Long, nodeId: Long): Boolean

    abstract suspend fun findAuthorByPostUid(postUid: Long): Member?

    abstract suspend fun getFirstNameByMemberId(memberUid: Long): String?
}
