/*
 * Every call here posts or reads under /v1/auth or /v1/users/me through jsonRequest, returning a
 * Result so server errors arrive as failures. Calls that take a bearer token act on the signed-in
 * user. The rest omit the token argument entirely, so jsonRequest sends no Authorization header.
 * Where a school must be named, the body carries the fixed code "QCM". Identifiers and codes are
 * trimmed before sending, while passwords are sent exactly as typed, so leading or trailing spaces
 * count.
 */
package com.ralvero.app.data.remote

import org.json.JSONObject

// Account calls. The password-reset and e-mail flows run signed out, so they send no bearer
// token; their "token" parameters are the one-time tokens from the e-mailed links. Each returns
// the server's top-level message, or a fixed text when it sends none.

suspend fun QcmApiClient.getCurrentUser(token: String): Result<RemoteCurrentUser> = runCatching {
    // id and role are read with getString, so a reply missing either one fails the call. The other
    // fields have defaults, and schoolCode falls back to "QCM".
    val data = jsonRequest("/v1/auth/me", token = token).getJSONObject("data")
    RemoteCurrentUser(
        userId = data.getString("id"),
        displayName = data.optString("displayName", "成员"),
        role = data.getString("role"),
        schoolCode = data.optString("schoolCode", "QCM"),
        mustChangePassword = data.optBoolean("mustChangePassword", false),
        email = data.optNullableString("email"),
    )
}

suspend fun QcmApiClient.logout(token: String): Result<Unit> = runCatching {
    // The reply is discarded. Only a non-2xx status or an I/O error makes this call fail.
    jsonRequest("/v1/auth/logout", "POST", token)
    Unit
}

suspend fun QcmApiClient.requestPasswordResetCode(accountOrEmail: String): Result<String> = runCatching {
    // Named arguments skip token, leaving it null, so no Authorization header is sent.
    jsonRequest(
        path = "/v1/auth/password-reset/code",
        method = "POST",
        body = JSONObject().put("schoolCode", "QCM").put("identifier", accountOrEmail.trim()),
    ).optString("message", "验证码已发送，请查收邮箱")
}

suspend fun QcmApiClient.resetPasswordWithEmailCode(
    accountOrEmail: String,
    code: String,
    newPassword: String,
    confirmPassword: String,
): Result<String> = runCatching {
    // The same path is also used by resetPasswordWithEmailToken. This variant identifies the
    // account by schoolCode, identifier and the trimmed e-mailed code.
    jsonRequest(
        path = "/v1/auth/password-reset",
        method = "POST",
        body = JSONObject()
            .put("schoolCode", "QCM")
            .put("identifier", accountOrEmail.trim())
            .put("code", code.trim())
            .put("newPassword", newPassword)
            .put("confirmPassword", confirmPassword),
    ).optString("message", "密码已重置，请使用新密码登录")
}

suspend fun QcmApiClient.resetPasswordWithEmailToken(
    token: String,
    newPassword: String,
    confirmPassword: String,
): Result<String> = runCatching {
    // This variant sends resetToken in place of schoolCode, identifier and code. The token is not
    // trimmed.
    jsonRequest(
        path = "/v1/auth/password-reset",
        method = "POST",
        body = JSONObject()
            .put("resetToken", token)
            .put("newPassword", newPassword)
            .put("confirmPassword", confirmPassword),
    ).optString("message", "密码已重置，请使用新密码登录")
}

suspend fun QcmApiClient.requestEmailBinding(account: String, password: String, email: String): Result<String> =
    runCatching {
        // The account is proven by its password in the body rather than by a bearer token. Account
        // and e-mail are trimmed, and the password is not.
        jsonRequest(
            path = "/v1/auth/email-binding",
            method = "POST",
            body = JSONObject()
                .put("schoolCode", "QCM")
                .put("identifier", account.trim())
                .put("password", password)
                .put("email", email.trim()),
        ).optString("message", "验证码已发送到邮箱，请查收")
    }

suspend fun QcmApiClient.verifyEmailToken(token: String): Result<String> = runCatching {
    // The body carries only the link token. verifyEmailCode posts to the same path with
    // schoolCode, identifier and code instead.
    jsonRequest(
        path = "/v1/auth/email-verification",
        method = "POST",
        body = JSONObject().put("token", token),
    ).optString("message", "邮箱验证成功，请重新登录")
}

suspend fun QcmApiClient.verifyEmailCode(identifier: String, code: String): Result<String> = runCatching {
    // This is the typed-code route to the same verification endpoint. Both identifier and code are
    // trimmed.
    jsonRequest(
        path = "/v1/auth/email-verification",
        method = "POST",
        body = JSONObject().put("schoolCode", "QCM").put("identifier", identifier.trim()).put("code", code.trim()),
    ).optString("message", "邮箱验证成功，请重新登录")
}

suspend fun QcmApiClient.requestAccountDeletion(token: String, password: String): Result<String> = runCatching {
    // Both the bearer token and the untrimmed password are sent, so the deletion request needs a
    // session and the password.
    jsonRequest("/v1/users/me/deletion-request", "POST", token, JSONObject().put("password", password))
        .optString("message", "账号注销申请已提交")
}

suspend fun QcmApiClient.cancelAccountDeletion(token: String): Result<String> = runCatching {
    // DELETE on the same path as the deletion request withdraws it.
    jsonRequest("/v1/users/me/deletion-request", "DELETE", token).optString("message", "已撤销账号注销申请")
}

suspend fun QcmApiClient.changePassword(token: String, currentPassword: String, newPassword: String): Result<String> =
    runCatching {
        // Both passwords are sent untrimmed under the caller's bearer token.
        jsonRequest(
            "/v1/auth/password",
            "POST",
            token,
            JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword),
        ).optString("message", "密码已修改，请重新登录")
    }
