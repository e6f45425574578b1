package com.ralvero.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 活动申请 Entity
 * status 默认为 "draft"（草稿）
 */
@Entity(tableName = "activity_applications")
data class ActivityApplicationEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "applicantId")
    val userId: Long,
    @ColumnInfo(name = "title")
    val title: String,
    @ColumnInfo(name = "description")
    val description: String = "",
    @ColumnInfo(name = "image_paths")
    val imagePaths: String = "",
    @ColumnInfo(name = "status")
    val status: String = "draft",
    @ColumnInfo(name = "reviewReason")
    val rejectReason: String = "",
    @ColumnInfo(name = "createdAt")
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updatedAt")
    val updatedAt: Long = System.currentTimeMillis()
)
