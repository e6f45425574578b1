/*
 * One pet avatar option with its species, image URL, rarity and a selected flag.
 */
package com.ralvero.app.data.remote

data class RemotePetAvatar(
    val petId: String,
    val speciesId: String,
    val speciesCode: String,
    val speciesName: String,
    val imageUrl: String,
    val rarity: String,
    val selected: Boolean
)
