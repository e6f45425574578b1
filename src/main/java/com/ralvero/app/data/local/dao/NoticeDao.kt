/*
 * Room access to published notices for a school or a college; unpublish hides a notice from both
 * reads without deleting it.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.NoticeEntity

@Dao
interface NoticeDao {
    /**
     * strftime('%s','now') gives seconds, so multiplying by 1000 compares with expiresAt in
     * milliseconds; a null expiresAt never expires. Pinned first, then newest publishedAt.
     */
    @Query("SELECT * FROM notices WHERE schoolId = :schoolId AND isPublished = 1 AND (expiresAt IS NULL OR expiresAt > strftime('%s','now') * 1000) ORDER BY CASE WHEN isPinned = 1 THEN 0 ELSE 1 END, publishedAt DESC")
    suspend fun getBySchool(schoolId: Long): List<NoticeEntity>

    @Query("SELECT * FROM notices WHERE collegeId = :collegeId AND isPublished = 1 AND (expiresAt IS NULL OR expiresAt > strftime('%s','now') * 1000) ORDER BY CASE WHEN isPinned = 1 THEN 0 ELSE 1 END, publishedAt DESC")
    suspend fun getByCollege(collegeId: Long): List<NoticeEntity>

    @Insert
    suspend fun insert(notice: NoticeEntity): Long

    @Query("UPDATE notices SET isPublished = 0 WHERE id = :id")
    suspend fun unpublish(id: Long)
}
