/*
 * Posts a try-on of the given items for one pet and turns the reply into a session.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun QcmApiClient.tryOnPetItems(
    token: String,
    petId: String,
    items: List<RemotePetItem>,
): Result<RemoteTryOnSession> = withContext(Dispatchers.IO) {
    runCatching {
        val body = JSONObject().put("petId", petId)
        val itemArray = JSONArray()
        // Each item sends only its id and slot type, and an empty list sends an empty array.
        items.forEach { item ->
            itemArray.put(JSONObject().put("itemId", item.id).put("slotType", item.slotType))
        }
        body.put("items", itemArray)
        val data = jsonRequest("/v1/pets/me/try-on", "POST", token, body).getJSONObject("data")
        // Missing reply fields become empty strings, but petId falls back to the requested pet.
        RemoteTryOnSession(
            sessionId = data.optString("sessionId", ""),
            petId = data.optString("petId", petId),
            expiresAt = data.optString("expiresAt", ""),
        )
    }
}
