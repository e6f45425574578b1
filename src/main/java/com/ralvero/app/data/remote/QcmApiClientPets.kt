/*
 * Calls the pet, wallet and appearance-contest endpoints and maps their JSON into remote models.
 * Reads take the reply's "data" object and fill missing fields with defaults. Actions post a small
 * body and return the server's "message", or a fixed fallback text when the reply has none.
 * Interactions, gifts and votes each attach a freshly made clientRequestId. Every call is wrapped
 * in runCatching, so request or parse errors arrive as a failed Result.
 */
package com.ralvero.app.data.remote

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// The companion pet, its avatars and interactions, the coin wallet, outfit confirmation and
// gifts, and the appearance contest. Item lists, purchase and try-on live in their own files.

suspend fun QcmApiClient.getActivePet(token: String): Result<RemotePetProfile> = runCatching {
    // Only "id" is read with getString, so a profile without an id fails the whole call. Other
    // fields fall back, e.g. level 1, health 100 and healthState HEALTHY.
    val data = jsonRequest("/v1/pets/me", token = token).getJSONObject("data")
    // A missing recentInteractions array gives an empty list rather than a failure.
    val interactions = data.optJSONArray("recentInteractions") ?: JSONArray()
    RemotePetProfile(
        id = data.getString("id"),
        speciesId = data.optString("speciesId", ""),
        speciesCode = data.optString("speciesCode", ""),
        level = data.optInt("level", 1),
        exp = data.optInt("exp", 0),
        health = data.optInt("health", 100),
        healthState = data.optString("healthState", "HEALTHY"),
        status = data.optString("status", "ACTIVE"),
        name = data.optString("name", ""),
        description = data.optString("description", ""),
        intimacy = data.optInt("intimacy", 0),
        todayInteractionCount = data.optInt("todayInteractionCount", 0),
        checkedInToday = data.optBoolean("checkedInToday", false),
        recentInteractions = List(interactions.length()) { index ->
            val item = interactions.getJSONObject(index)
            // Each interaction keeps its intimacyDelta as sent, defaulting to 0.
            RemotePetInteraction(
                actionType = item.optString("actionType", ""),
                intimacyDelta = item.optInt("intimacyDelta", 0),
                createdAt = item.optString("createdAt", ""),
            )
        },
        // Slot type to item id, e.g. {"HAT": "item-1"}
        equippedItems = data.optJSONObject("equippedItems").toStringMap(),
    )
}

suspend fun QcmApiClient.listPetAvatars(token: String): Result<List<RemotePetAvatar>> = runCatching {
    val data = jsonRequest("/v1/pets/me/avatars", token = token).getJSONArray("data")
    List(data.length()) { index ->
        val item = data.getJSONObject(index)
        // rarity falls back to NORMAL and selected to false, so a reply with no selected flags
        // leaves no avatar marked.
        RemotePetAvatar(
            petId = item.optString("petId", ""),
            speciesId = item.optString("speciesId", ""),
            speciesCode = item.optString("speciesCode", ""),
            speciesName = item.optString("speciesName", ""),
            imageUrl = item.optString("imageUrl", ""),
            rarity = item.optString("rarity", "NORMAL"),
            selected = item.optBoolean("selected", false),
        )
    }
}

/**
 * Sends only the chosen petId, and the returned text is meant for display.
 */
suspend fun QcmApiClient.selectPetAvatar(token: String, petId: String): Result<String> = runCatching {
    jsonRequest("/v1/pets/me/avatar", "POST", token, JSONObject().put("petId", petId))
        .optString("message", "已切换展示宠物")
}

/** actionType is one of PET_HEAD, GREET, STUDY_TOGETHER, COMPANION_CHECKIN. */
suspend fun QcmApiClient.interactWithPet(token: String, actionType: String): Result<String> = runCatching {
    // A random UUID with its dashes removed gives a 32-character hex id that is new on every call,
    // so calling again sends a different id.
    val body = JSONObject()
        .put("actionType", actionType)
        .put("clientRequestId", UUID.randomUUID().toString().replace("-", ""))
    jsonRequest("/v1/pets/me/interactions", "POST", token, body).optString("message", "互动成功，亲密度提升")
}

suspend fun QcmApiClient.getWallet(token: String): Result<RemoteWalletSnapshot> = runCatching {
    // coinBalance defaults to 0 and a missing ledger to an empty list, with entries kept in reply
    // order.
    val data = jsonRequest("/v1/wallets/me", token = token).getJSONObject("data")
    val ledger = data.optJSONArray("ledger") ?: JSONArray()
    RemoteWalletSnapshot(
        coinBalance = data.optInt("coinBalance", 0),
        ledger = List(ledger.length()) { index ->
            val item = ledger.getJSONObject(index)
            RemoteWalletLedgerEntry(
                id = item.optString("id", ""),
                amount = item.optInt("amount", 0),
                title = item.optString("title", ""),
                createdAt = item.optString("createdAt", ""),
            )
        },
    )
}

/** Keeps the outfit of a try-on session as the pet's equipment. */
suspend fun QcmApiClient.confirmPetEquipment(token: String, sessionId: String): Result<String> = runCatching {
    // The session id goes URL-encoded into the path and no body is sent.
    jsonRequest("/v1/pets/me/try-on/${sessionId.urlEncoded()}/confirm", "POST", token)
        .optString("message", "装扮已保存")
}

/**
 * Unlike confirmation, this call names the pet in the body rather than in the path.
 */
suspend fun QcmApiClient.resetPetEquipment(token: String, petId: String): Result<String> = runCatching {
    jsonRequest("/v1/pets/me/equipment/reset", "POST", token, JSONObject().put("petId", petId))
        .optString("message", "已恢复默认装扮")
}

suspend fun QcmApiClient.giftPetItem(
    token: String,
    itemId: String,
    receiverUserId: String,
    message: String,
): Result<String> = runCatching {
    // The message is trimmed before sending, so "  hi " goes out as "hi" and an all-space message
    // goes out empty.
    val body = JSONObject()
        .put("itemId", itemId)
        .put("receiverUserId", receiverUserId)
        .put("message", message.trim())
        .put("clientRequestId", UUID.randomUUID().toString().replace("-", ""))
    jsonRequest("/v1/pet-item-gifts", "POST", token, body).optString("message", "礼物已送出")
}

suspend fun QcmApiClient.getAppearanceRanking(token: String): Result<RemoteAppearanceRanking> = runCatching {
    // Missing candidates give an empty list. Each candidate's equipped items pass through
    // toStringMap, so blank slot values are dropped and a missing map is empty.
    val data = jsonRequest("/v1/pets/appearance-ranking", token = token).getJSONObject("data")
    val candidates = data.optJSONArray("candidates") ?: JSONArray()
    RemoteAppearanceRanking(
        seasonKey = data.optString("seasonKey", ""),
        participating = data.optBoolean("participating", false),
        fairnessNotice = data.optString("fairnessNotice", ""),
        candidates = List(candidates.length()) { index ->
            val item = candidates.getJSONObject(index)
            RemoteAppearanceCandidate(
                entryId = item.optString("entryId", ""),
                petId = item.optString("petId", ""),
                displayName = item.optString("displayName", "成员"),
                speciesCode = item.optString("speciesCode", ""),
                speciesName = item.optString("speciesName", ""),
                voteCount = item.optInt("voteCount", 0),
                exposureCount = item.optInt("exposureCount", 0),
                equippedItems = item.optJSONObject("equippedItems").toStringMap(),
            )
        },
    )
}

/**
 * Sends the desired state with PUT rather than toggling, and the fallback message is chosen by
 * enabled.
 */
suspend fun QcmApiClient.setAppearanceParticipation(token: String, enabled: Boolean): Result<String> = runCatching {
    jsonRequest("/v1/pets/me/appearance-participation", "PUT", token, JSONObject().put("enabled", enabled))
        .optString("message", if (enabled) "已报名颜值榜" else "已退出颜值榜")
}

suspend fun QcmApiClient.voteAppearance(token: String, entryId: String): Result<String> = runCatching {
    // Votes by entryId rather than petId, with its own fresh clientRequestId.
    val body = JSONObject()
        .put("entryId", entryId)
        .put("clientRequestId", UUID.randomUUID().toString().replace("-", ""))
    jsonRequest("/v1/pets/appearance-votes", "POST", token, body).optString("message", "投票成功")
}
