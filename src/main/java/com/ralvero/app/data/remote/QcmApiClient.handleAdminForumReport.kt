package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun QcmApiClient.handleAdminForumReport(
    reportId: String,
    status: String,
    note: String,
    token: String
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // The report id travels in the request body, not the path, and any request failure becomes
        // a failed Result.
        jsonRequest(
            "/v1/admin/forum/reports",
            "PATCH",
            token,
            JSONObject().put("reportId", reportId).put("status", status).put("handleNote", note)
        )
        Unit
    }
}
