/*
 * Carries one pet's profile, from species and level to interaction counters and equipped items.
 */
package com.ralvero.app.data.remote

/**
 * Only id, speciesId, level, exp, health and status are required; the others default, such as
 * healthState to HEALTHY and equippedItems to an empty map.
 */
data class RemotePetProfile(
    val id: String,
    val speciesId: String,
    val speciesCode: String = "",
    val level: Int,
    val exp: Int,
    val health: Int,
    val healthState: String = "HEALTHY",
    val status: String,
    val name: String = "",
    val description: String = "",
    val intimacy: Int = 0,
    val todayInteractionCount: Int = 0,
    val checkedInToday: Boolean = false,
    val recentInteractions: List<RemotePetInteraction> = emptyList(),
    val equippedItems: Map<String, String> = emptyMap()
)
