/*
 * Replaces a leave draft's fields with a PUT to that request's path and parses the reply's data
 * object into a mutation result.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun QcmApiClient.updateLeaveDraft(
    request: RemoteLeaveRequest,
    leaveType: String,
    startsAt: String,
    endsAt: String,
    reason: String,
    leavesCampus: Boolean,
    emergencyContact: String,
    token: String,
): Result<RemoteLeaveMutation> = withContext(Dispatchers.IO) {
    runCatching {
        // The version comes from the given request rather than the caller's fields, and the other
        // values are sent as given, without trimming.
        val body = JSONObject()
            .put("version", request.version)
            .put("leaveType", leaveType)
            .put("startsAt", startsAt)
            .put("endsAt", endsAt)
            .put("reason", reason)
            .put("leavesCampus", leavesCampus)
            .put("emergencyContact", emergencyContact)
        val data = jsonRequest("/v1/leave-requests/${request.id}", "PUT", token, body).getJSONObject("data")
        parseLeaveMutation(data)
    }
}
