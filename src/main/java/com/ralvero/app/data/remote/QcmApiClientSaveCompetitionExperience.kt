/*
 * Saves the current user's competition record as a draft or a submitted entry. It returns the
 * server's message, or a Chinese fallback when the reply has none.
 */
package com.ralvero.app.data.remote

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun QcmApiClient.saveCompetitionExperience(
    token: String,
    item: RemoteCompetitionExperience,
    submit: Boolean,
): Result<String> = runCatching {
    // submit set to true sends the action SUBMIT, and false sends DRAFT.
    val body = JSONObject()
        .put("id", item.id)
        .put("competitionName", item.competitionName)
        .put("level", item.level)
        .put("category", item.category)
        .put("award", item.award)
        .put("awardDate", item.awardDate)
        .put("teacher", item.teacher)
        .put("teamName", item.teamName)
        .put("contribution", item.contribution)
        .put("proofFiles", JSONArray())
        .put("action", if (submit) "SUBMIT" else "DRAFT")
    // A non-blank id marks an existing record and is sent with PATCH. An empty or whitespace-only
    // id goes by POST, and the id field is still included in the body.
    val response = jsonRequest(
        path = "/v1/students/me/competitions",
        method = if (item.id.isNotBlank()) "PATCH" else "POST",
        token = token,
        body = body,
    )
    response.optString("message", "竞赛记录已保存")
}
