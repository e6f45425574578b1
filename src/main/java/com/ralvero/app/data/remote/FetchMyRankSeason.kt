/*
 * Loads the signed-in student's rank-season standing from the server on the IO dispatcher and
 * returns it as a Result, so request or parsing errors come back as a failure instead of being
 * thrown. The "available" flag in the response's data object picks the shape. When it is false,
 * the snapshot carries only a reason. When it is true, the current season, its tier rules, past
 * seasons and point events are each mapped into remote models, with fixed fallback values for
 * missing fields.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun QcmApiClient.getMyRankSeason(
        token: String,
        seasonId: String? = null,
    ): Result<RemoteRankSeasonSnapshot> = withContext(Dispatchers.IO) {
    // A missing "data" or "current" object makes getJSONObject throw, and runCatching turns that
    // into a failed Result.
    runCatching {
        // A null or blank seasonId adds no query, so "  " gives "" and "s1" gives "?seasonId=s1".
        val suffix = seasonId?.takeIf { it.isNotBlank() }?.let { "?seasonId=$it" }.orEmpty()
        val data = jsonRequest("/v1/students/me/rank-season$suffix", token = token).getJSONObject("data")
        // A missing "available" key counts as false, so such a response takes the early-return
        // path.
        if (!data.optBoolean("available", false)) {
            // return@runCatching leaves only the lambda, so this not-ready snapshot is still
            // returned as a successful Result.
            return@runCatching RemoteRankSeasonSnapshot(
                available = false,
                reason = data.optString("reason", "SEASON_STANDING_NOT_READY"),
            )
        }
        // When available is true, "current" must be present; "tierRules", "history" and "events"
        // may be absent and then become empty lists.
        val current = data.getJSONObject("current")
        val rules = current.optJSONArray("tierRules") ?: JSONArray()
        val history = data.optJSONArray("history") ?: JSONArray()
        val events = data.optJSONArray("events") ?: JSONArray()
        // The final* fields use optInt plus isNull because optInt alone returns 0 for a missing
        // key. Both a JSON null and an absent key therefore give null, while {"finalPoints":120}
        // gives 120.
        RemoteRankSeasonSnapshot(
            available = true,
            current = RemoteRankSeasonCurrent(
                seasonId = current.optString("seasonId", ""),
                seasonKey = current.optString("seasonKey", ""),
                name = current.optString("name", "成长赛季"),
                semesterCode = current.optString("semesterCode", ""),
                seasonStatus = current.optString("seasonStatus", "NOT_STARTED"),
                ruleVersion = current.optInt("ruleVersion", 1),
                seasonPoints = current.optInt("seasonPoints", 0),
                currentTier = current.optString("currentTier", "SPROUT"),
                currentDivision = current.optInt("currentDivision", 3),
                highestTier = current.optString("highestTier", "SPROUT"),
                highestDivision = current.optInt("highestDivision", 3),
                placementRemaining = current.optInt("placementRemaining", 0),
                finalPoints = current.optInt("finalPoints").takeUnless { current.isNull("finalPoints") },
                finalTier = current.optNullableString("finalTier"),
                finalDivision = current.optInt("finalDivision").takeUnless { current.isNull("finalDivision") },
                finalRank = current.optInt("finalRank").takeUnless { current.isNull("finalRank") },
                updatedAt = current.optString("updatedAt", ""),
                tierRules = (0 until rules.length()).map { index ->
                    val rule = rules.getJSONObject(index)
                    // Tier rules keep the server's array order, and a rule without "divisions"
                    // defaults to 3, the same default used for currentDivision.
                    RemoteRankTierRule(
                        code = rule.optString("code", ""),
                        name = rule.optString("name", ""),
                        minPoints = rule.optInt("minPoints", 0),
                        divisions = rule.optInt("divisions", 3),
                    )
                },
            ),
            history = (0 until history.length()).map { index ->
                val item = history.getJSONObject(index)
                // Past seasons use the same null handling for their final results as the current
                // season does.
                RemoteRankSeasonHistory(
                    seasonId = item.optString("seasonId", ""),
                    seasonKey = item.optString("seasonKey", ""),
                    name = item.optString("name", ""),
                    semesterCode = item.optString("semesterCode", ""),
                    finalPoints = item.optInt("finalPoints").takeUnless { item.isNull("finalPoints") },
                    finalTier = item.optNullableString("finalTier"),
                    finalDivision = item.optInt("finalDivision").takeUnless { item.isNull("finalDivision") },
                    finalRank = item.optInt("finalRank").takeUnless { item.isNull("finalRank") },
                )
            },
            events = (0 until events.length()).map { index ->
                val event = events.getJSONObject(index)
                // Point events are kept in the order the server sends them, and missing fields
                // fall back to empty strings or zero points.
                RemoteRankPointEvent(
                    id = event.optString("id", ""),
                    eventType = event.optString("eventType", ""),
                    businessType = event.optString("businessType", ""),
                    appliedPoints = event.optInt("appliedPoints", 0),
                    status = event.optString("status", ""),
                    effectiveAt = event.optString("effectiveAt", ""),
                )
            },
        )
    }
}
