/*
 * Posts a caller-named action against one leave request and parses the reply's data object into a
 * mutation result.
 */
package com.ralvero.app.data.remote

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun QcmApiClient.transitionLeave(
    token: String,
    request: RemoteLeaveRequest,
    action: String,
    opinion: String = "",
): Result<RemoteLeaveMutation> = withContext(Dispatchers.IO) {
    runCatching {
        // Each call makes a new idempotency key, and the opinion field is always sent, empty by
        // default.
        val body = JSONObject()
            .put("version", request.version)
            .put("idempotencyKey", UUID.randomUUID().toString())
            .put("opinion", opinion)
        val data = jsonRequest("/v1/leave-requests/${request.id}/$action", "POST", token, body).getJSONObject("data")
        parseLeaveMutation(data)
    }
}
