/*
 * Assigns one counselor to exactly one scope by posting an assignments array that holds a single
 * scopeType/scopeId entry.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun QcmApiClient.assignCounselor(scopeType: String, scopeId: String, counselorId: String, token: String): Result<Unit> =
    withContext(Dispatchers.IO) {
        runCatching {
            jsonRequest(
                "/v1/admin/counselors", "POST", token,
                JSONObject().put("counselorUserId", counselorId).put(
                    "assignments",
                    JSONArray().put(JSONObject().put("scopeType", scopeType).put("scopeId", scopeId))
                )
            )
            // The response is discarded, so callers learn only whether the request completed
            // without an exception.
            Unit
        }
    }
