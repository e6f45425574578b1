/*
 * Patches one teacher evaluation of a student with per-dimension scores and an optional comment,
 * then parses the reply's data object into a mutation result.
 */
package com.ralvero.app.data.remote

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun QcmApiClient.updateTeacherStudentEvaluation(
    token: String,
    evaluationId: String,
    dimensions: Map<String, Int>,
    comment: String?,
): Result<RemoteTeacherStudentEvaluationMutation> = withContext(Dispatchers.IO) {
    runCatching {
        val body = JSONObject()
            .put("clientRequestId", UUID.randomUUID().toString().replace("-", ""))
            .put("dimensions", JSONObject().apply {
                // Each map entry becomes one field, so an empty map sends an empty dimensions
                // object.
                dimensions.forEach { (k, v) -> put(k, v) }
            })
        // Blank comments are left out of the request
        comment?.trim()?.takeIf { it.isNotBlank() }?.let { body.put("comment", it) }
        val data = jsonRequest(
            "/v1/teacher/student-evaluations/${evaluationId.urlEncoded()}",
            "PATCH",
            token,
            body,
        ).getJSONObject("data")
        parseTeacherStudentEvaluationMutation(data)
    }
}
