/*
 * Loads the temporary-admin workspace on the IO dispatcher, optionally filtered by a search query,
 * and returns it as a Result. The data object holds three arrays: grants, candidates and logs.
 * Each array is mapped in server order into its own model list, and an absent array yields an
 * empty list. Missing display fields fall back to fixed labels, so the lists can be shown without
 * null checks.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun QcmApiClient.getTemporaryAdminWorkspace(
        token: String,
        query: String = "",
    ): Result<RemoteTemporaryAdminWorkspace> = withContext(Dispatchers.IO) {
    runCatching {
        // A blank query such as "   " sends no filter; any other query is URL-encoded before it
        // goes into the "q" parameter.
        val suffix = if (query.isBlank()) "" else "?q=${query.urlEncoded()}"
        val data = jsonRequest("/v1/admin/temporary-grants$suffix", token = token).getJSONObject("data")
        // These optJSONArray fallbacks let a response that omits a section still parse, giving an
        // empty list for that section.
        val grants = data.optJSONArray("grants") ?: JSONArray()
        val candidates = data.optJSONArray("candidates") ?: JSONArray()
        val logs = data.optJSONArray("logs") ?: JSONArray()
        RemoteTemporaryAdminWorkspace(
            grants = (0 until grants.length()).map { index ->
                val item = grants.getJSONObject(index)
                // permissionScopes and tags are read with optJSONArray, which yields null when the
                // key is absent, and toStringList is then applied to that nullable array.
                RemoteTemporaryAdminGrant(
                    id = item.optString("id", ""),
                    targetUserId = item.optString("targetUserId", ""),
                    displayName = item.optString("displayName", "成员"),
                    baseRole = item.optString("baseRole", ""),
                    grantedRole = item.optString("grantedRole", ""),
                    label = item.optString("label", "临时管理员"),
                    permissionScopes = item.optJSONArray("permissionScopes").toStringList(),
                    tags = item.optJSONArray("tags").toStringList(),
                    startsAt = item.optString("startsAt", ""),
                    expiresAt = item.optString("expiresAt", ""),
                    status = item.optString("status", ""),
                )
            },
            candidates = (0 until candidates.length()).map { index ->
                val item = candidates.getJSONObject(index)
                // The account shown comes from "account" when present, otherwise from
                // "maskedAccount", and otherwise is "****"; for example
                // {"maskedAccount":"13****88"} gives "13****88".
                RemoteTemporaryAdminCandidate(
                    id = item.optString("id", ""),
                    displayName = item.optString("displayName", "成员"),
                    role = item.optString("role", ""),
                    maskedAccount = item.optString("account", item.optString("maskedAccount", "****")),
                )
            },
            logs = (0 until logs.length()).map { index ->
                val item = logs.getJSONObject(index)
                // A log entry without "operatorName" shows the fixed administrator label.
                RemoteTemporaryAdminLog(
                    id = item.optString("id", ""),
                    action = item.optString("action", ""),
                    targetId = item.optString("targetId", ""),
                    operatorName = item.optString("operatorName", "管理员"),
                    createdAt = item.optString("createdAt", ""),
                )
            },
        )
    }
}
