/*
 * Room access to the audit log as insert-and-read only, with no update or delete; all three reads
 * return entries newest first, optionally limited to sensitive entries or to one school.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.AuditLogEntity

@Dao
interface AuditLogDao {
    @Query("SELECT * FROM audit_logs ORDER BY timestamp DESC")
    suspend fun getAll(): List<AuditLogEntity>

    @Query("SELECT * FROM audit_logs WHERE isSensitive = 1 ORDER BY timestamp DESC")
    suspend fun getSensitive(): List<AuditLogEntity>

    @Query("SELECT * FROM audit_logs WHERE schoolId = :schoolId ORDER BY timestamp DESC")
    suspend fun getBySchool(schoolId: Long): List<AuditLogEntity>

    @Insert
    suspend fun insert(log: AuditLogEntity): Long
}
