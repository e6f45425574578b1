/*
 * Room access to forum comments with soft deletion: softDelete sets status 'deleted', every read
 * here excludes that status, and the row stays. likeCount is a stored number written by
 * updateLikeCount, not counted from likes.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.ForumCommentEntity

@Dao
interface ForumCommentDao {
    /**
     * Oldest first, giving the thread order for a post.
     */
    @Query("SELECT * FROM forum_comments WHERE postId = :postId AND status != 'deleted' ORDER BY createdAt ASC")
    suspend fun getByPost(postId: Long): List<ForumCommentEntity>

    @Query("SELECT * FROM forum_comments WHERE authorId = :userId AND status != 'deleted' ORDER BY createdAt DESC")
    suspend fun getByAuthor(userId: Long): List<ForumCommentEntity>

    /**
     * Counts direct children only; replies to replies are not included.
     */
    @Query("SELECT COUNT(*) FROM forum_comments WHERE parentId = :parentId AND status != 'deleted'")
    suspend fun getReplyCount(parentId: Long): Int

    @Insert
    suspend fun insert(comment: ForumCommentEntity): Long

    @Query("UPDATE forum_comments SET status = 'deleted' WHERE id = :id")
    suspend fun softDelete(id: Long)

    @Query("UPDATE forum_comments SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)

    @Query("UPDATE forum_comments SET likeCount = :count WHERE id = :id")
    suspend fun updateLikeCount(id: Long, count: Int)
}
