/*
 * Carries one pet item's fields, keeping each category as a plain string and price as an Int.
 */
package com.ralvero.app.data.remote

data class RemotePetItem(
    val id: String,
    val itemType: String,
    val slotType: String,
    val name: String,
    val rarity: String,
    val price: Int,
    val currencyType: String,
    val ownershipType: String,
    val status: String
)
