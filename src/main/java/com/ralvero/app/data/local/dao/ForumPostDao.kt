/*
 * Room access to forum posts with soft deletion: softDelete marks status 'deleted' and the list
 * queries exclude it. Like, comment and favorite totals are stored columns set to the value the
 * caller passes, so they stay accurate only if each change writes the new count.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.ForumPostEntity

@Dao
interface ForumPostDao {
    /**
     * Pinned posts sort ahead of the rest, then newest first within each group.
     */
    @Query("SELECT * FROM forum_posts WHERE schoolId = :schoolId AND status != 'deleted' ORDER BY CASE WHEN isPinned = 1 THEN 0 ELSE 1 END, createdAt DESC")
    suspend fun getBySchool(schoolId: Long): List<ForumPostEntity>

    @Query("SELECT * FROM forum_posts WHERE authorId = :userId AND status != 'deleted' ORDER BY createdAt DESC")
    suspend fun getByAuthor(userId: Long): List<ForumPostEntity>

    /**
     * Top 20 by likeCount across all schools, not one school.
     */
    @Query("SELECT * FROM forum_posts WHERE status != 'deleted' ORDER BY likeCount DESC LIMIT 20")
    suspend fun getHot(): List<ForumPostEntity>

    /**
     * No status filter, so a soft-deleted post is still returned.
     */
    @Query("SELECT * FROM forum_posts WHERE id = :id")
    suspend fun findById(id: Long): ForumPostEntity?

    @Insert
    suspend fun insert(post: ForumPostEntity): Long

    @Query("UPDATE forum_posts SET status = 'deleted' WHERE id = :id")
    suspend fun softDelete(id: Long)

    @Query("UPDATE forum_posts SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)

    @Query("UPDATE forum_posts SET likeCount = :count WHERE id = :id")
    suspend fun updateLikeCount(id: Long, count: Int)

    @Query("UPDATE forum_posts SET commentCount = :count WHERE id = :id")
    suspend fun updateCommentCount(id: Long, count: Int)

    @Query("UPDATE forum_posts SET favoriteCount = :count WHERE id = :id")
    suspend fun updateFavoriteCount(id: Long, count: Int)
}
