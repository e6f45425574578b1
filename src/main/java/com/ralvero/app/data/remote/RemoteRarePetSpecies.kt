package com.ralvero.app.data.remote

/**
 * A rare pet species that an admin can grant to or revoke from a member.
 */
data class RemoteRarePetSpecies(
    val id: String,
    val name: String,
    val description: String,
)
