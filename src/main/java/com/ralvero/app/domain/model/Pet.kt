/*
 * Holds one pet's state as an immutable value, so changing a stat means making a copy with new
 * field values.
 */
package com.ralvero.app.domain.model

/**
 * Only userId must be supplied; createdAt defaults to the clock time at the moment each instance
 * is built.
 */
data class Pet(
    val id: Long = 0,
    val userId: Long,
    val nickname: String = "小萌",
    val type: String = "cat",
    val level: Int = 1,
    val experience: Int = 0,
    val health: Int = 100,
    val hunger: Int = 80,
    val cleanliness: Int = 80,
    val mood: String = "开心",
    val growthPoints: Int = 0,
    val rank: String = "萌新",
    val rankTier: Int = 0,
    val skin: String = "default",
    val createdAt: Long = System.currentTimeMillis()
)
