/*
 * Runs every DiscussionPostDao operation as SQL through prepareAndUseStatementAsync, passing the
 * prepared statement to the db3 function named in each block along with the arguments in
 * placeholder order. Single reads return that function's result directly. Flow reads wrap the same
 * call in doorFlow, together with the tables the query reads. Paging reads build a
 * DoorLimitOffsetPagingSource whose loadRows wraps the inner query in LIMIT and OFFSET and whose
 * countRows counts the same inner query, so page data and totals agree. Inserts go through one
 * insert adapter built at construction, and update is the only statement marked readOnly=false.
 */
package db3

import androidx.paging.PagingSource
import com.ustadmobile.door.PreparedStatementConfig
import com.ustadmobile.door.ext.prepareAndUseStatementAsync
import com.ustadmobile.door.flow.doorFlow
import com.ustadmobile.door.jdbc.ext.executeUpdateAsyncKmp
import com.ustadmobile.door.jdbc.ext.setBooleanNullable
import com.ustadmobile.door.paging.DoorLimitOffsetPagingSource
import com.ustadmobile.door.room.RoomDatabase
import kotlinx.coroutines.flow.Flow

/**
 * JDBC implementation of DiscussionPostDao. Each call prepares its SQL and hands the statement to
 * the db3 query part that binds its values and maps its rows.
 */
class DiscussionPostDao_JdbcImpl(
    _db: RoomDatabase
): DiscussionPostDao() {

    /**
     * Shared by every query, the flows and the paging sources below, and passed to the insert
     * adapter.
     */
    val _db: RoomDatabase

    /**
     * Built once in init from the same database and reused for every insert.
     */
    val _insertAdapterDiscussionPost_abort: InsertAdapterDiscussionPostAbort

    /**
     * The adapter is created after _db is assigned so both refer to the same database.
     */
    init {
        this._db = _db
        this._insertAdapterDiscussionPost_abort = InsertAdapterDiscussionPostAbort(_db)
    }

    /**
     * The uid returned is whatever the adapter returns; this class assigns no key or timestamp
     * itself.
     */
    override suspend fun insertAsync(post: DiscussionPost): Long {
        return _insertAdapterDiscussionPost_abort.insertAndReturnIdAsync(post)
    }

    /**
     * Writes all six columns from post, including postLastModified exactly as the caller set it. A
     * postUid with no matching row changes nothing.
     */
    override suspend fun update(post: DiscussionPost) {
        // The key is bound last because it appears in WHERE after the six SET columns.
        _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="UPDATE DiscussionPost SET postReplyToPostUid = ?, postTitle = ?, postText = ?, postLastModified = ?, posterMemberUid = ?, isBanned = ? WHERE postUid = ?",
                readOnly=false)) { _stmt ->
            _stmt.setLong(1, post.postReplyToPostUid)
            _stmt.setString(2, post.postTitle)
            _stmt.setString(3, post.postText)
            _stmt.setLong(4, post.postLastModified)
            _stmt.setLong(5, post.posterMemberUid)
            // isBanned goes through setBooleanNullable, so a null value is stored as SQL NULL
            // rather than false.
            _stmt.setBooleanNullable(6, post.isBanned)
            _stmt.setLong(7, post.postUid)
            _stmt.executeUpdateAsyncKmp()
        }
    }

    /**
     * Passes the statement and postUid to discussionPostFindByUid, which receives it at the single
     * placeholder.
     */
    override suspend fun findByUid(postUid: Long): DiscussionPost? {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT DiscussionPost.*\n" +
                "          FROM DiscussionPost\n" +
                "         WHERE DiscussionPost.postUid = ? \n" +
                "    ",readOnly=true)) { _stmt ->
            discussionPostFindByUid(_stmt, postUid)
        }
    }

    /**
     * Runs the same local SELECT as findByUid but hands the statement to
     * discussionPostFindByUidAsyncOverHttp.
     */
    override suspend fun findByUidAsyncOverHttp(postUid: Long): DiscussionPost? {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT DiscussionPost.*\n" +
                "          FROM DiscussionPost\n" +
                "         WHERE DiscussionPost.postUid = ? \n" +
                "    ",readOnly=true)) { _stmt ->
            discussionPostFindByUidAsyncOverHttp(_stmt, postUid)
        }
    }

    /**
     * Matches direct replies only: a reply to a reply has a different postReplyToPostUid and is
     * not returned.
     */
    override suspend fun findAllRepliesWithPosterMember(postUid: Long): List<DiscussionPostAndPosterMember> {
        // A LEFT JOIN, so a reply whose poster is not in Member comes back without posterMember.
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT DiscussionPost.*, Member.*\n" +
                "          FROM DiscussionPost\n" +
                "               LEFT JOIN Member\n" +
                "                         ON Member.memberUid = DiscussionPost.posterMemberUid\n" +
                "         WHERE DiscussionPost.postReplyToPostUid = ? \n" +
                "    ",readOnly=true)) { _stmt ->
            db3.findAllRepliesWithPosterMember(postUid, _stmt)
        }
    }

    /**
     * doorFlow is given both tables the query reads, because a change to a member's row alters the
     * joined result as much as a change to a post does.
     */
    override fun findAllRepliesWithPosterMemberAsFlow(postUid: Long): Flow<List<DiscussionPostAndPosterMember>> {
        return _db.doorFlow(arrayOf("DiscussionPost", "Member")) {
            _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                    "        SELECT DiscussionPost.*, Member.*\n" +
                    "          FROM DiscussionPost\n" +
                    "               LEFT JOIN Member\n" +
                    "                         ON Member.memberUid = DiscussionPost.posterMemberUid\n" +
                    "         WHERE DiscussionPost.postReplyToPostUid = ? \n" +
                    "    ",readOnly=true)) { _stmt ->
                RepliesWithPosterMemberLoader(postUid).invoke(_stmt)
            }
        }
    }

    /**
     * Returns one joined row at most, because postUid is matched exactly.
     */
    override suspend fun findByUidWithPosterMember(postUid: Long): DiscussionPostAndPosterMember? {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT DiscussionPost.*, Member.*\n" +
                "          FROM DiscussionPost\n" +
                "               LEFT JOIN Member\n" +
                "                         ON Member.memberUid = DiscussionPost.posterMemberUid\n" +
                "         WHERE DiscussionPost.postUid = ? \n" +
                "    ",readOnly=true)) { _stmt ->
            db3.findByUidWithPosterMember(_stmt, postUid)
        }
    }

    /**
     * The flow form of findByUidWithPosterMember, keyed on the same two tables as the replies
     * flow.
     */
    override fun findByUidWithPosterMemberAsFlow(postUid: Long): Flow<DiscussionPostAndPosterMember?> {
        return _db.doorFlow(arrayOf("DiscussionPost", "Member")) {
            _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                    "        SELECT DiscussionPost.*, Member.*\n" +
                    "          FROM DiscussionPost\n" +
                    "               LEFT JOIN Member\n" +
                    "                         ON Member.memberUid = DiscussionPost.posterMemberUid\n" +
                    "         WHERE DiscussionPost.postUid = ? \n" +
                    "    ",readOnly=true)) { _stmt ->
                db3.findByUidWithPosterMemberAsFlow(_stmt, postUid)
            }
        }
    }

    /**
     * A uid repeated in postUids still yields that post once, because IN tests membership and does
     * not produce one row per listed value.
     */
    override suspend fun findByUidList(postUids: List<Long>): List<DiscussionPostAndPosterMember> {
        // The uid list is bound as one array; hasListParams expands it to one placeholder per uid.
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT DiscussionPost.*, Member.*\n" +
                "          FROM DiscussionPost\n" +
                "               LEFT JOIN Member\n" +
                "                         ON Member.memberUid = DiscussionPost.posterMemberUid\n" +
                "         WHERE DiscussionPost.postUid IN (?) \n" +
                "    ",hasListParams=true,readOnly=true)) { _stmt ->
            discussionPostFindByUidList(_stmt, postUids)
        }
    }

    /**
     * COUNT(*) always yields one row, so the result is 0 rather than null when no post qualifies;
     * the comparison is >=, so a post modified at exactly since is counted.
     */
    override suspend fun getNumPostsSinceTime(since: Long): Int {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT COUNT(*)\n" +
                "          FROM DiscussionPost\n" +
                "         WHERE DiscussionPost.postLastModified >= ? \n" +
                "    ",readOnly=true)) { _stmt ->
            numPostsSinceTimeQuery(_stmt, since)
        }
    }

    /**
     * Same SQL and binding as getNumPostsSinceTime, but read through
     * numPostsSinceTimeHttpOnlyQuery.
     */
    override suspend fun getNumPostsSinceTimeHttpOnly(since: Long): Int {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT COUNT(*)\n" +
                "          FROM DiscussionPost\n" +
                "         WHERE DiscussionPost.postLastModified >= ? \n" +
                "    ",readOnly=true)) { _stmt ->
            numPostsSinceTimeHttpOnlyQuery(_stmt, since)
        }
    }

    /**
     * For example, a page with limit 20 and offset 40 gets the 41st to 60th qualifying posts in
     * postUid order. The ORDER BY keeps the pages stable between loads.
     */
    override fun findAllPostAsPagingSource(since: Long): PagingSource<Int, DiscussionPost> {
        return object: DoorLimitOffsetPagingSource<DiscussionPost>(_db, arrayOf("DiscussionPost")) {
            /**
             * Placeholder order is since, then limit, then offset, matching the order of the
             * arguments to loadAllPostRows.
             */
            override suspend fun loadRows(_limit: Int, _offset: Int): List<DiscussionPost> {
                return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="SELECT * FROM (\n" +
                        "        SELECT DiscussionPost.*\n" +
                        "          FROM DiscussionPost\n" +
                        "         WHERE DiscussionPost.postLastModified >= ?\n" +
                        "         ORDER BY DiscussionPost.postUid\n" +
                        "    ) AS _PagingData LIMIT ? OFFSET ?",readOnly=true)) { _stmt ->
                    _stmt.loadAllPostRows(since, _limit, _offset)
                }
            }

            /**
             * Counts the same inner query that loadRows pages over, so the total equals the number
             * of rows all pages can return.
             */
            override suspend fun countRows(): Int {
                return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="SELECT COUNT(*) FROM (\n" +
                        "        SELECT DiscussionPost.*\n" +
                        "          FROM DiscussionPost\n" +
                        "         WHERE DiscussionPost.postLastModified >= ?\n" +
                        "         ORDER BY DiscussionPost.postUid\n" +
                        "    ) AS _PagingCount",readOnly=true)) { _stmt ->
                    _stmt.countAllPostRows(since)
                }
            }
        }
    }

    /**
     * Uses the same SQL and paging scheme as findAllPostAsPagingSource; only the functions given
     * the statements differ.
     */
    override fun findAllPostAsNetworkOnlyPagingSource(since: Long): PagingSource<Int, DiscussionPost> {
        return object: DoorLimitOffsetPagingSource<DiscussionPost>(_db, arrayOf("DiscussionPost")) {
            override suspend fun loadRows(_limit: Int, _offset: Int): List<DiscussionPost> {
                return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="SELECT * FROM (\n" +
                        "        SELECT DiscussionPost.*\n" +
                        "          FROM DiscussionPost\n" +
                        "         WHERE DiscussionPost.postLastModified >= ?\n" +
                        "         ORDER BY DiscussionPost.postUid\n" +
                        "    ) AS _PagingData LIMIT ? OFFSET ?",readOnly=true)) { _stmt ->
                    loadNetworkPostRows(_stmt, since, _limit, _offset)
                }
            }

            override suspend fun countRows(): Int {
                return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="SELECT COUNT(*) FROM (\n" +
                        "        SELECT DiscussionPost.*\n" +
                        "          FROM DiscussionPost\n" +
                        "         WHERE DiscussionPost.postLastModified >= ?\n" +
                        "         ORDER BY DiscussionPost.postUid\n" +
                        "    ) AS _PagingCount",readOnly=true)) { _stmt ->
                    countNetworkRows(_stmt, since)
                }
            }
        }
    }

    /**
     * Uses the same SQL again; loadRows builds a PagingPostRowsLoader for each page from since,
     * limit and offset and invokes it on the statement.
     */
    override fun findAllPostAsNetworkWithFallbackPagingSource(since: Long): PagingSource<Int, DiscussionPost> {
        return object: DoorLimitOffsetPagingSource<DiscussionPost>(_db, arrayOf("DiscussionPost")) {
            override suspend fun loadRows(_limit: Int, _offset: Int): List<DiscussionPost> {
                return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="SELECT * FROM (\n" +
                        "        SELECT DiscussionPost.*\n" +
                        "          FROM DiscussionPost\n" +
                        "         WHERE DiscussionPost.postLastModified >= ?\n" +
                        "         ORDER BY DiscussionPost.postUid\n" +
                        "    ) AS _PagingData LIMIT ? OFFSET ?",readOnly=true)) { _stmt ->
                    PagingPostRowsLoader(since, _limit, _offset).invoke(_stmt)
                }
            }

            override suspend fun countRows(): Int {
                return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="SELECT COUNT(*) FROM (\n" +
                        "        SELECT DiscussionPost.*\n" +
                        "          FROM DiscussionPost\n" +
                        "         WHERE DiscussionPost.postLastModified >= ?\n" +
                        "         ORDER BY DiscussionPost.postUid\n" +
                        "    ) AS _PagingCount",readOnly=true)) { _stmt ->
                    countPagingRows(_stmt, since)
                }
            }
        }
    }

    /**
     * Binds postUid and then nodeId, matching the order of the two placeholders, through a
     * RepliesForPostLoader built per call.
     */
    override suspend fun findAllRepliesForPost(postUid: Long, nodeId: Long): List<DiscussionPost> {
        // Replies the member whose uid is nodeId posted are left out.
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT DiscussionPost.*\n" +
                "          FROM DiscussionPost\n" +
                "         WHERE DiscussionPost.postReplyToPostUid = ?\n" +
                "           AND DiscussionPost.posterMemberUid != ? \n" +
                "    ",readOnly=true)) { _stmt ->
            RepliesForPostLoader(postUid, nodeId).invoke(_stmt)
        }
    }

    /**
     * For example, with replies modified at 100 and 300 and sinceTime 200, numReplies is 1. The
     * count row is cross-joined with the single post row, so a post with no recent replies still
     * returns with numReplies 0.
     */
    override suspend fun findPostAndNumReplies(postUid: Long, sinceTime: Long): DiscussionPostAndNumReplies? {
        // The post's derived table comes first so the placeholders run postUid, postUid, sinceTime.
        // No row (null) when the post does not exist.
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT Post.*, ReplyCount.numReplies\n" +
                "          FROM (SELECT DiscussionPost.*\n" +
                "                  FROM DiscussionPost\n" +
                "                 WHERE DiscussionPost.postUid = ?) AS Post,\n" +
                "               (SELECT COUNT(*) AS numReplies\n" +
                "                  FROM DiscussionPost Reply\n" +
                "                 WHERE Reply.postReplyToPostUid = ?\n" +
                "                   AND Reply.postLastModified >= ?) AS ReplyCount\n" +
                "    ",readOnly=true)) { _stmt ->
            findPostAndNumRepliesStatement(_stmt, postUid, sinceTime)
        }
    }

    /**
     * Selects second-level posts: replies whose parent is itself a root post, meaning a post with
     * postReplyToPostUid 0. Only limit and offset are bound.
     */
    override fun findRootRepliesAsPagingSource(): PagingSource<Int, DiscussionPost> {
        return object: DoorLimitOffsetPagingSource<DiscussionPost>(_db, arrayOf("DiscussionPost")) {
            override suspend fun loadRows(_limit: Int, _offset: Int): List<DiscussionPost> {
                return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="SELECT * FROM (\n" +
                        "        SELECT DiscussionPost.*\n" +
                        "          FROM DiscussionPost\n" +
                        "         WHERE DiscussionPost.postReplyToPostUid IN\n" +
                        "               (SELECT RootPost.postUid\n" +
                        "                  FROM DiscussionPost RootPost\n" +
                        "                 WHERE RootPost.postReplyToPostUid = 0)\n" +
                        "         ORDER BY DiscussionPost.postUid\n" +
                        "    ) AS _PagingData LIMIT ? OFFSET ?",readOnly=true)) { _stmt ->
                    loadRootReplyRows(_stmt, _limit, _offset)
                }
            }

            /**
             * Counts with the same IN subquery, so the total covers exactly the replies that
             * loadRows pages through.
             */
            override suspend fun countRows(): Int {
                return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="SELECT COUNT(*) FROM (\n" +
                        "        SELECT DiscussionPost.*\n" +
                        "          FROM DiscussionPost\n" +
                        "         WHERE DiscussionPost.postReplyToPostUid IN\n" +
                        "               (SELECT RootPost.postUid\n" +
                        "                  FROM DiscussionPost RootPost\n" +
                        "                 WHERE RootPost.postReplyToPostUid = 0)\n" +
                        "         ORDER BY DiscussionPost.postUid\n" +
                        "    ) AS _PagingCount",readOnly=true)) { _stmt ->
                    countRootRepliesRows(_stmt)
                }
            }
        }
    }

    /**
     * numReplies counts direct replies only. For example, with root post 5, replies 6 and 7 to it,
     * and post 8 replying to 6, the row for 5 has numReplies 2.
     */
    override fun findRootPostsAndNumRepliesAsPagingSource(): PagingSource<Int, DiscussionPostAndNumReplies> {
        return object: DoorLimitOffsetPagingSource<DiscussionPostAndNumReplies>(_db, arrayOf("DiscussionPost")) {
            override suspend fun loadRows(_limit: Int, _offset: Int): List<DiscussionPostAndNumReplies> {
                return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="SELECT * FROM (\n" +
                        "        SELECT DiscussionPost.*,\n" +
                        "               (SELECT COUNT(*)\n" +
                        "                  FROM DiscussionPost Reply\n" +
                        "                 WHERE Reply.postReplyToPostUid = DiscussionPost.postUid) AS numReplies\n" +
                        "          FROM DiscussionPost\n" +
                        "         WHERE DiscussionPost.postReplyToPostUid = 0\n" +
                        "         ORDER BY DiscussionPost.postUid\n" +
                        "    ) AS _PagingData LIMIT ? OFFSET ?",readOnly=true)) { _stmt ->
                    loadRootPostAndNumReplies(_stmt, _limit, _offset)
                }
            }

            /**
             * Counts root posts, not replies, because the outer count is over the rows of the
             * inner root-post query.
             */
            override suspend fun countRows(): Int {
                return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="SELECT COUNT(*) FROM (\n" +
                        "        SELECT DiscussionPost.*,\n" +
                        "               (SELECT COUNT(*)\n" +
                        "                  FROM DiscussionPost Reply\n" +
                        "                 WHERE Reply.postReplyToPostUid = DiscussionPost.postUid) AS numReplies\n" +
                        "          FROM DiscussionPost\n" +
                        "         WHERE DiscussionPost.postReplyToPostUid = 0\n" +
                        "         ORDER BY DiscussionPost.postUid\n" +
                        "    ) AS _PagingCount",readOnly=true)) { _stmt ->
                    countRootPosts(_stmt)
                }
            }
        }
    }

    /**
     * limit is passed before offset because the SQL has LIMIT ? before OFFSET ?. For example,
     * offset 10 and limit 5 returns the 11th to 15th replies by postUid.
     */
    override suspend fun findReplyPostsWithOffsetAndLimit(offset: Int, limit: Int): List<DiscussionPost> {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT DiscussionPost.*\n" +
                "          FROM DiscussionPost\n" +
                "         WHERE DiscussionPost.postReplyToPostUid != 0\n" +
                "         ORDER BY DiscussionPost.postUid\n" +
                "         LIMIT ? OFFSET ? \n" +
                "    ",readOnly=true)) { _stmt ->
            findReplyPostsWithOffsetAndLimitStatement(_stmt, limit, offset)
        }
    }

    /**
     * Uses the same SQL as findRootPostsAndNumRepliesAsPagingSource, but its rows and count are
     * read by the WithPagedParams functions.
     */
    override fun findRootPostAndNumRepliesAsPagingSourceWithPagedParams(): PagingSource<Int, DiscussionPostAndNumReplies> {
        return object: DoorLimitOffsetPagingSource<DiscussionPostAndNumReplies>(_db, arrayOf("DiscussionPost")) {
            override suspend fun loadRows(_limit: Int, _offset: Int): List<DiscussionPostAndNumReplies> {
                return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="SELECT * FROM (\n" +
                        "        SELECT DiscussionPost.*,\n" +
                        "               (SELECT COUNT(*)\n" +
                        "                  FROM DiscussionPost Reply\n" +
                        "                 WHERE Reply.postReplyToPostUid = DiscussionPost.postUid) AS numReplies\n" +
                        "          FROM DiscussionPost\n" +
                        "         WHERE DiscussionPost.postReplyToPostUid = 0\n" +
                        "         ORDER BY DiscussionPost.postUid\n" +
                        "    ) AS _PagingData LIMIT ? OFFSET ?",readOnly=true)) { _stmt ->
                    loadRootPostAndNumRepliesWithPagedParams(_stmt, _limit, _offset)
                }
            }

            override suspend fun countRows(): Int {
                return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="SELECT COUNT(*) FROM (\n" +
                        "        SELECT DiscussionPost.*,\n" +
                        "               (SELECT COUNT(*)\n" +
                        "                  FROM DiscussionPost Reply\n" +
                        "                 WHERE Reply.postReplyToPostUid = DiscussionPost.postUid) AS numReplies\n" +
                        "          FROM DiscussionPost\n" +
                        "         WHERE DiscussionPost.postReplyToPostUid = 0\n" +
                        "         ORDER BY DiscussionPost.postUid\n" +
                        "    ) AS _PagingCount",readOnly=true)) { _stmt ->
                    countRootPostsWithPagedParams(_stmt)
                }
            }
        }
    }

    /**
     * Runs the unpaged root-post query and emits the whole list again whenever DiscussionPost
     * changes. Only DiscussionPost is watched, because that is the only table the query reads.
     */
    override fun findRootPostAndNumRepliesAsPagingSourceWithAsFlow(): Flow<List<DiscussionPostAndNumReplies>> {
        return _db.doorFlow(arrayOf("DiscussionPost")) {
            _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                    "        SELECT DiscussionPost.*,\n" +
                    "               (SELECT COUNT(*)\n" +
                    "                  FROM DiscussionPost Reply\n" +
                    "                 WHERE Reply.postReplyToPostUid = DiscussionPost.postUid) AS numReplies\n" +
                    "          FROM DiscussionPost\n" +
                    "         WHERE DiscussionPost.postReplyToPostUid = 0\n" +
                    "         ORDER BY DiscussionPost.postUid \n" +
                    "    ",readOnly=true)) { _stmt ->
                loadRootPostAndNumRepliesAsFlow(_stmt)
            }
        }
    }

    /**
     * The inner JOIN means only posts whose poster exists in Member can match. For example, a
     * member who posted only a reply to postUid still passes the check.
     */
    override suspend fun checkNodeHasPermission(postUid: Long, nodeId: Long): Boolean {
        // The same check as MemberDao.checkMemberNodeHasPermission: postUid is bound at the first
        // two placeholders and nodeId at the third.
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT EXISTS(\n" +
                "               SELECT Member.memberUid\n" +
                "                 FROM Member\n" +
                "                      JOIN DiscussionPost\n" +
                "                           ON DiscussionPost.posterMemberUid = Member.memberUid\n" +
                "                WHERE (DiscussionPost.postUid = ?\n" +
                "                       OR DiscussionPost.postReplyToPostUid = ?)\n" +
                "                  AND Member.memberUid = ?)\n" +
                "    ",readOnly=true)) { _stmt ->
            _stmt.checkNodeHasPermission(postUid, nodeId)
        }
    }

    /**
     * Same SQL as findAllRepliesForPost without the poster filter, so replies by every member are
     * returned.
     */
    override suspend fun findRepliesWithAuthCheck(postUid: Long): List<DiscussionPost> {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT DiscussionPost.*\n" +
                "          FROM DiscussionPost\n" +
                "         WHERE DiscussionPost.postReplyToPostUid = ? \n" +
                "    ",readOnly=true)) { _stmt ->
            findRepliesWithAuthCheckStatement(_stmt, postUid)
        }
    }

    /**
     * Returns only Member.firstName and lastName from the join; when the poster is not in Member,
     * the post still comes back and both names are NULL in the row.
     */
    override suspend fun getDiscussionPostAndAuthorName(postUid: Long): DiscussionPostAndAuthorName? {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT DiscussionPost.*, Member.firstName, Member.lastName\n" +
                "          FROM DiscussionPost\n" +
                "               LEFT JOIN Member\n" +
                "                         ON Member.memberUid = DiscussionPost.posterMemberUid\n" +
                "         WHERE DiscussionPost.postUid = ? \n" +
                "    ",readOnly=true)) { _stmt ->
            db3.getDiscussionPostAndAuthorName(_stmt, postUid)
        }
    }

    /**
     * Same SQL as getDiscussionPostAndAuthorName, with postId bound at its single placeholder
     * through discussionPostAndAuthorNameQuery.
     */
    override suspend fun getDiscussionPostAndAuthorNameById(postId: Long): DiscussionPostAndAuthorName? {
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT DiscussionPost.*, Member.firstName, Member.lastName\n" +
                "          FROM DiscussionPost\n" +
                "               LEFT JOIN Member\n" +
                "                         ON Member.memberUid = DiscussionPost.posterMemberUid\n" +
                "         WHERE DiscussionPost.postUid = ? \n" +
                "    ",readOnly=true)) { _stmt ->
            discussionPostAndAuthorNameQuery(_stmt, postId)
        }
    }

    /**
     * Because this is an inner JOIN, posts whose poster is not in Member are never returned. When
     * several members share the first name, the posts of all of them come back together.
     */
    override suspend fun findByName(firstName: String?): List<DiscussionPost> {
        // The posts of members with this first name; a null name matches no member.
        return _db.prepareAndUseStatementAsync(PreparedStatementConfig(sql="\n" +
                "        SELECT DiscussionPost.*\n" +
                "          FROM DiscussionPost\n" +
                "               JOIN Member\n" +
                "                    ON Member.memberUid = DiscussionPost.posterMemberUid\n" +
                "         WHERE Member.firstName = ? \n" +
                "    ",readOnly=true)) { _stmt ->
            db3.findByName(firstName, _stmt)
        }
    }

}
