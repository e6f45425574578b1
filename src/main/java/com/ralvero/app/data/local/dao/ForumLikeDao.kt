/*
 * Room access to likes, keyed by user plus a target given as targetType and targetId, so one table
 * covers likes on different kinds of item; find returns null when unliked, and delete removes the
 * row.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.ForumLikeEntity

@Dao
interface ForumLikeDao {
    @Query("SELECT * FROM forum_likes WHERE userId = :userId")
    suspend fun getByUser(userId: Long): List<ForumLikeEntity>

    @Query("SELECT * FROM forum_likes WHERE userId = :userId AND targetType = :targetType AND targetId = :targetId")
    suspend fun find(userId: Long, targetType: String, targetId: Long): ForumLikeEntity?

    @Insert
    suspend fun insert(like: ForumLikeEntity): Long

    @Query("DELETE FROM forum_likes WHERE userId = :userId AND targetType = :targetType AND targetId = :targetId")
    suspend fun delete(userId: Long, targetType: String, targetId: Long)
}
