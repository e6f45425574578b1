/*
 * Submits a registration without a token and returns the server's message, or a fixed Chinese
 * fallback when the reply has no message field.
 */
package com.ralvero.app.data.remote

import org.json.JSONObject

internal suspend fun QcmApiClient.register(
    schoolCode: String,
    email: String,
    identityNumber: String,
    identityType: String,
    displayName: String,
    password: String,
): Result<String> = runCatching {
    val body = jsonRequest(
        path = "/v1/auth/register",
        method = "POST",
        body = JSONObject()
            .put("schoolCode", schoolCode)
            .put("email", email)
            .put("identityNumber", identityNumber)
            .put("identityType", identityType)
            .put("displayName", displayName)
            .put("password", password),
    )
    // The message is read from the top-level reply rather than from a nested data object.
    body.optString("message", "注册申请已提交，正在等待管理员人工审核")
}
