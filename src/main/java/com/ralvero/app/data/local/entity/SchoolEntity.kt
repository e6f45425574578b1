package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 实体 - 学校
 */
@Entity(tableName = "schools")
data class SchoolEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val isActive: Boolean = true,
    val code: String = ""
)
