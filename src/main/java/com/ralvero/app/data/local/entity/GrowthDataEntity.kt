/*
 * Holds one row of growth scores per user, keyed by userId without auto-generation, so a second
 * insert for the same user conflicts unless replaced.
 */
package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "growth_data")
data class GrowthDataEntity(
    @PrimaryKey
    val userId: Long,
    val comprehensiveScore: Int = 0,
    val academicScore: Int = 0,
    val attendanceScore: Int = 0,
    val classroomPerformance: Int = 0,
    val activityScore: Int = 0,
    val clubScore: Int = 0,
    val healthBehavior: Int = 0,
    val lastUpdatedAt: Long = System.currentTimeMillis(),
)
