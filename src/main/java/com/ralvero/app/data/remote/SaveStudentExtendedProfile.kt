/*
 * Sends the student's extended profile fields as one JSON PATCH and returns the server's message,
 * or fixed fallback text when the response has no message.
 */
package com.ralvero.app.data.remote

import org.json.JSONObject

suspend fun QcmApiClient.saveStudentExtendedProfile(
    token: String,
    profile: RemoteStudentExtendedProfile,
): Result<String> = runCatching {
    val body = JSONObject()
        .put("classPosition", profile.classPosition)
        .put("competitionExperience", profile.competitionExperience)
        .put("campusExperience", profile.campusExperience)
        .put("honors", profile.honors)
        .put("skills", profile.skills)
        .put("selfIntroduction", profile.selfIntroduction)
    // optString returns the fallback whenever the response lacks a message key.
    jsonRequest("/v1/students/me/profile", "PATCH", token, body).optString("message", "成长档案已保存")
}
