/*
 * Sends an authenticated PATCH that records a moderator's decision on a forum report, returning
 * success or the caught error as a Result.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun QcmApiClient.handleAdminForumReport(
    authToken: String,
    reportId: String,
    status: String,
    actionNote: String
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // The note is sent under the key handleNote, not actionNote.
        jsonRequest(
            "/v1/admin/forum/reports",
            "PATCH",
            authToken,
            JSONObject().put("reportId", reportId).put("status", status).put("handleNote", actionNote)
        )
        Unit
    }
}
