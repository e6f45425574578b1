package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A user's companion pet. The pet has its own id; the owner is userId.
 */
@Entity(tableName = "pet_profiles")
data class PetEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val userId: Long,
    val nickname: String = "小萌"
)
