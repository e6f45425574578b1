/*
 * Holds one task's type, title, coin, exp and health changes, and completion state; completedAt
 * may be null.
 */
package com.ralvero.app.data.remote

data class RemoteDailyTask(
    val type: String,
    val title: String,
    val coinReward: Int,
    val expReward: Int,
    val healthDelta: Int,
    val completed: Boolean,
    val completedAt: String?
)
