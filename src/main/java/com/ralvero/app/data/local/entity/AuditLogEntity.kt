package com.ralvero.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Row in audit_logs. An id of 0 lets Room assign the key on insert, and createdAt is epoch
 * milliseconds at construction.
 */
@Entity(tableName = "audit_logs")
data class AuditLogEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val operatorUserId: Long,
    val operatorRole: String,
    val actionType: String,
    val targetType: String,
    val targetId: Long,
    val schoolId: Long = 0,
    val collegeId: Long = 0,
    val beforeValue: String = "",
    val afterValue: String = "",
    val reason: String = "",
    val isSensitive: Boolean = false,
    @ColumnInfo(name = "timestamp")
    val createdAt: Long = System.currentTimeMillis()
)
