/*
 * Applies a review action to a leave request and turns the returned data into a
 * RemoteLeaveMutation through parseLeaveMutation.
 */
package com.ralvero.app.data.remote

import java.util.UUID
import org.json.JSONObject

internal suspend fun QcmApiClient.reviewLeaveRequest(
    token: String,
    request: RemoteLeaveRequest,
    action: String,
    opinion: String,
): Result<RemoteLeaveMutation> = runCatching {
    // The request's version is sent with the call. A new random idempotencyKey is made on every
    // call, so two calls for the same request carry different keys.
    val data = jsonRequest(
        path = "/v1/leave-requests/${request.id}/$action",
        method = "POST",
        token = token,
        body = JSONObject()
            .put("version", request.version)
            .put("idempotencyKey", UUID.randomUUID().toString())
            .put("opinion", opinion),
    ).getJSONObject("data")
    parseLeaveMutation(data)
}
