/*
 * Builds an anonymous course evaluation from the template's dimensions and posts it, returning a
 * fixed confirmation text once the request returns.
 */
package com.ralvero.app.data.remote

import org.json.JSONObject
import java.util.UUID

suspend fun QcmApiClient.submitStudentEvaluation(
    token: String,
    courseId: String,
    scores: Map<String, Int>,
    suggestion: String?,
    template: RemoteEvaluationTemplate,
): Result<String> = runCatching {
    val scorePayload = JSONObject()
    // Only template dimensions with a score in the map are sent, nested by item key: key "a",
    // itemKey "q1", score 4 gives {"a":{"q1":4}}; map keys outside the template are dropped.
    template.dimensions.forEach { dimension ->
        scores[dimension.key]?.let { score ->
            scorePayload.put(dimension.key, JSONObject().put(dimension.itemKey, score))
        }
    }
    val body = JSONObject()
        .put("courseId", courseId)
        .put("clientRequestId", UUID.randomUUID().toString().replace("-", ""))
        .put("scores", scorePayload)
    // A null or blank suggestion leaves the field out.
    suggestion?.trim()?.takeIf { it.isNotBlank() }?.let { body.put("suggestion", it) }
    jsonRequest("/v1/students/me/evaluations", "POST", token, body)
    "评教已提交，感谢你的匿名反馈"
}
