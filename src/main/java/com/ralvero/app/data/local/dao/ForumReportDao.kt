/*
 * Room access to reports on forum content: a pending queue newest first, a lookup of one user's
 * report on a given target, inserts, and resolution that saves status together with the handler
 * and result.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.ForumReportEntity

@Dao
interface ForumReportDao {
    @Query("SELECT * FROM forum_reports WHERE status = 'pending' ORDER BY createdAt DESC")
    suspend fun getPending(): List<ForumReportEntity>

    @Query("SELECT * FROM forum_reports WHERE reporterId = :userId AND targetType = :targetType AND targetId = :targetId")
    suspend fun find(userId: Long, targetType: String, targetId: Long): ForumReportEntity?

    @Insert
    suspend fun insert(report: ForumReportEntity): Long

    @Query("UPDATE forum_reports SET status = :status, handlerId = :handlerId, handleResult = :result WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String, handlerId: Long, result: String)
}
