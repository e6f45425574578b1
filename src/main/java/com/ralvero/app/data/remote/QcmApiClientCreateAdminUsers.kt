/*
 * Creates admin users in one POST and turns the response's data object into created and failed
 * counts plus a display line for each created or failed entry.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun QcmApiClient.createAdminUsers(
    token: String, users: List<JSONObject>
): Result<RemoteBatchUserCreateResult> = withContext(Dispatchers.IO) {
    runCatching {
        // A single user is sent as is; several are wrapped in a "users" array
        val body = if (users.size == 1) users.first() else JSONObject().put("users", JSONArray(users))
        val data = jsonRequest("/v1/admin/users", "POST", token, body).getJSONObject("data")
        // Missing created or failed arrays become empty, so the mapped lists are empty rather than
        // the call failing.
        val created = data.optJSONArray("createdUsers") ?: JSONArray()
        val failed = data.optJSONArray("failedUsers") ?: JSONArray()
        // A missing createdCount falls back to the number submitted (for example 3 for three
        // users), and a missing failedCount falls back to 0.
        RemoteBatchUserCreateResult(
            data.optInt("createdCount", users.size),
            data.optInt("failedCount", 0),
            (0 until created.length()).map { i ->
                val item = created.optJSONObject(i) ?: JSONObject()
                // The label prefers target, then identityNumber, then the 1-based position; a
                // non-object entry at index 1 reads as #2.
                item.optString("target", item.optString("identityNumber", "#${i + 1}"))
            },
            (0 until failed.length()).map { i ->
                val item = failed.optJSONObject(i) ?: JSONObject()
                "${item.optString("target", "#${i + 1}")}：${item.optString("message", item.optString("code", "创建失败"))}"
            }
        )
    }
}
