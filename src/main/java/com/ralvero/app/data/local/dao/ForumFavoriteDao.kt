/*
 * Room access to the posts a user has favorited; find returns null when the pair is absent, and
 * delete removes the row outright, doing nothing if it is not there.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.ForumFavoriteEntity

@Dao
interface ForumFavoriteDao {
    @Query("SELECT * FROM forum_favorites WHERE userId = :userId")
    suspend fun getByUser(userId: Long): List<ForumFavoriteEntity>

    @Query("SELECT * FROM forum_favorites WHERE userId = :userId AND postId = :postId")
    suspend fun find(userId: Long, postId: Long): ForumFavoriteEntity?

    @Insert
    suspend fun insert(favorite: ForumFavoriteEntity): Long

    @Query("DELETE FROM forum_favorites WHERE userId = :userId AND postId = :postId")
    suspend fun delete(userId: Long, postId: Long)
}
