/*
 * Loads either the whole pet-item catalogue or, when owned is true, the caller's owned items. Each
 * JSON element is mapped into a RemotePetItem, with fallbacks for missing fields.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun QcmApiClient.listPetItems(
    token: String,
    owned: Boolean = false
): Result<List<RemotePetItem>> = withContext(Dispatchers.IO) {
    runCatching {
        val path = if (owned) "/v1/pet-items?scope=owned" else "/v1/pet-items"
        val response = jsonRequest(path, token = token)
        // A response without a data array throws here and becomes a failed Result.
        val data = response.getJSONArray("data")
        buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                // Each field tries its primary key, then an alternate key, then a fixed default,
                // so a missing field never throws; status defaults to OWNED or ACTIVE depending on
                // scope.
                add(
                    RemotePetItem(
                        // Owned entries carry the catalogue id under "itemId"
                        id = item.optString(if (owned) "itemId" else "id", item.optString("id", "")),
                        itemType = item.optString("itemType", item.optString("type", "")),
                        slotType = item.optString("slotType", ""),
                        name = item.optString("name", item.optString("itemName", "装扮")),
                        rarity = item.optString("rarity", "NORMAL"),
                        price = item.optInt("price", 0),
                        currencyType = item.optString("currencyType", "COIN"),
                        ownershipType = item.optString("ownershipType", "PERMANENT"),
                        status = item.optString("status", if (owned) "OWNED" else "ACTIVE")
                    )
                )
            }
        }
    }
}
