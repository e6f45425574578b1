/*
 * Holds one ranking row. When unspecified, the pet fields default to level 1, zero exp and 100
 * health.
 */
package com.ralvero.app.data.remote

data class RemoteRankingEntry(
    val rank: Int,
    val displayName: String,
    val score: Int,
    val isMe: Boolean,
    val anonymous: Boolean = false,
    val rankLabel: String = "校园新星 I",
    val petLevel: Int = 1,
    val petExp: Int = 0,
    val petHealth: Int = 100,
)
