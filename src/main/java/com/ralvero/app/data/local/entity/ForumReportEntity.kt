/*
 * Defines the Room table of reports on forum content, naming the target by a type string plus an
 * id and recording who handled it and the outcome.
 */
package com.ralvero.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Only status is indexed, so lookups by reporter or target scan the table. No foreign key ties
 * targetId to any row.
 */
@Entity(
    tableName = "forum_reports",
    indices = [Index(value = ["status"])],
)
/**
 * A new report starts as pending, with handledByUserId 0 and an empty handleResult.
 */
data class ForumReportEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "reporterId")
    val reporterUserId: Long,
    @ColumnInfo(name = "targetType")
    val targetType: String,
    @ColumnInfo(name = "targetId")
    val targetId: Long,
    val reason: String,
    val description: String = "",
    val status: String = "pending",
    @ColumnInfo(name = "handlerId")
    val handledByUserId: Long = 0,
    @ColumnInfo(name = "handleResult")
    val handleResult: String = "",
    @ColumnInfo(name = "createdAt")
    val createdAt: Long = System.currentTimeMillis(),
)
