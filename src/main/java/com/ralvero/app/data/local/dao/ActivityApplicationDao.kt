/*
 * Room queries for activity applications: list the pending ones, list one applicant's newest
 * first, insert, and record a review outcome.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.ActivityApplicationEntity

@Dao
interface ActivityApplicationDao {
    @Query("SELECT * FROM activity_applications WHERE status = 'pending'")
    suspend fun getPending(): List<ActivityApplicationEntity>

    @Query("SELECT * FROM activity_applications WHERE applicantId = :userId ORDER BY createdAt DESC")
    suspend fun getByUser(userId: Long): List<ActivityApplicationEntity>

    @Insert
    suspend fun insert(app: ActivityApplicationEntity): Long

    /**
     * updatedAt defaults to the current time in milliseconds, taken at each call, so callers can
     * omit it.
     */
    @Query("UPDATE activity_applications SET status = :status, reviewReason = :reason, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String, reason: String, updatedAt: Long = System.currentTimeMillis())
}
