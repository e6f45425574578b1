/*
 * Submits a leave request on the IO dispatcher and hands the response's data object to
 * parseLeaveMutation, whose result becomes the success value; any thrown error becomes a failure.
 */
package com.ralvero.app.data.remote

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun QcmApiClient.createLeaveDraft(
    token: String,
    leaveType: String,
    startsAt: String,
    endsAt: String,
    reason: String,
    leavesCampus: Boolean,
    emergencyContact: String
): Result<RemoteLeaveMutation> = withContext(Dispatchers.IO) {
    runCatching {
        // A new random clientRequestId is generated on every call, so a repeated call carries a
        // different id from the previous one.
        val data = jsonRequest(
            "/v1/leave-requests", "POST", token,
            JSONObject()
                .put("leaveType", leaveType)
                .put("startsAt", startsAt)
                .put("endsAt", endsAt)
                .put("reason", reason)
                .put("leavesCampus", leavesCampus)
                .put("emergencyContact", emergencyContact)
                .put("clientRequestId", UUID.randomUUID().toString())
        ).getJSONObject("data")
        parseLeaveMutation(data)
    }
}
