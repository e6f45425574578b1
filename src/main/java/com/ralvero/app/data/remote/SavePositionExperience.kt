/*
 * Saves one position experience record for the signed-in student by sending its fields as JSON,
 * and returns the server's message or a fixed fallback text; any thrown exception becomes a failed
 * Result.
 */
package com.ralvero.app.data.remote

import org.json.JSONObject

suspend fun QcmApiClient.savePositionExperience(
    token: String,
    experience: RemotePositionExperience,
    submit: Boolean
): Result<String> = runCatching {
    val body = JSONObject()
        .put("id", experience.id)
        .put("positionType", experience.positionType)
        .put("positionName", experience.positionName)
        .put("organization", experience.organization)
        .put("startDate", experience.startDate)
        .put("endDate", experience.endDate)
        .put("isCurrent", experience.isCurrent)
        .put("responsibilities", experience.responsibilities)
        .put("action", if (submit) "SUBMIT" else "DRAFT")
    // A blank id creates the record with POST, while any other id updates it with PATCH; the
    // action field above is SUBMIT only when submit is true.
    jsonRequest("/v1/students/me/positions", if (experience.id.isBlank()) "POST" else "PATCH", token, body)
        .optString("message", "职务记录已保存")
}
