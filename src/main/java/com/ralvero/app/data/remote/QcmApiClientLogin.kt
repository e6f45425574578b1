/*
 * Exchanges an account and password for an access token and user profile, returned as a
 * RemoteLoginResult.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun QcmApiClient.login(account: String, password: String): Result<RemoteLoginResult> =
    withContext(Dispatchers.IO) {
        runCatching {
            // Sent without a token; schoolCode is always the fixed value QCM.
            val response = jsonRequest(
                path = "/v1/auth/login",
                method = "POST",
                body = JSONObject()
                    .put("schoolCode", "QCM")
                    .put("identifier", account)
                    .put("password", password)
            )
            val data = response.getJSONObject("data")
            val user = data.getJSONObject("user")
            // accessToken, role and id are required and turn the Result into a failure when
            // absent; displayName and mustChangePassword fall back to defaults.
            RemoteLoginResult(
                accessToken = data.getString("accessToken"),
                role = user.getString("role"),
                displayName = user.optString("displayName", "成员"),
                userId = user.getString("id"),
                mustChangePassword = user.optBoolean("mustChangePassword", false)
            )
        }
    }
