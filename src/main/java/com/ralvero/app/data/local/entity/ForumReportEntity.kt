package com.ralvero.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Only status is indexed, so queries by target or reporter scan the table.
 */
@Entity(
    tableName = "forum_reports",
    indices = [Index(value = ["status"])],
)
/**
 * A new report starts as PENDING, with handledByUserId 0 and an empty handleResult.
 */
data class ForumReportEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "reporter_user_id")
    val reporterUserId: Long,
    @ColumnInfo(name = "target_type")
    val targetType: String,
    @ColumnInfo(name = "target_id")
    val targetId: Long,
    val reason: String,
    val description: String = "",
    val status: String = "PENDING",
    @ColumnInfo(name = "handled_by_user_id")
    val handledByUserId: Long = 0,
    @ColumnInfo(name = "handle_result")
    val handleResult: String = "",
    @ColumnInfo(name = "created_at")
    val createdAt: Long = System.currentTimeMillis(),
)
