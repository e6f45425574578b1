/*
 * Room access to time-limited admin assignments, whose status moves from 'active' to 'expired' or
 * 'terminated'. Nothing here expires on its own: expireAll must run before rows past expiresAt
 * stop appearing in getActiveByUser.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.TemporaryAdminAssignmentEntity

@Dao
interface TemporaryAdminDao {
    @Query("SELECT * FROM temporary_admin_assignments WHERE userId = :userId AND status = 'active'")
    suspend fun getActiveByUser(userId: Long): List<TemporaryAdminAssignmentEntity>

    @Query("SELECT * FROM temporary_admin_assignments WHERE status = :status")
    suspend fun getByStatus(status: String): List<TemporaryAdminAssignmentEntity>

    @Query("SELECT * FROM temporary_admin_assignments ORDER BY grantedAt DESC")
    suspend fun getAll(): List<TemporaryAdminAssignmentEntity>

    @Insert
    suspend fun insert(assignment: TemporaryAdminAssignmentEntity): Long

    /**
     * Uses <=, so expiresAt equal to now counts as expired; expiresAt 1000 with now 1000 becomes
     * 'expired'.
     */
    @Query("UPDATE temporary_admin_assignments SET status = 'expired' WHERE status = 'active' AND expiresAt <= :now")
    suspend fun expireAll(now: Long)

    /**
     * now defaults to the current time in milliseconds and is stored in updatedAt.
     */
    @Query("UPDATE temporary_admin_assignments SET status = :status, updatedAt = :now WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String, now: Long = System.currentTimeMillis())

    /**
     * Applies whatever the current status is, and sets terminatedAt but leaves updatedAt
     * unchanged.
     */
    @Query("UPDATE temporary_admin_assignments SET status = 'terminated', terminatedAt = :now, terminatorId = :terminatorId, terminationReason = :reason WHERE id = :id")
    suspend fun terminate(id: Long, terminatorId: Long, reason: String, now: Long = System.currentTimeMillis())
}
