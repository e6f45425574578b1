/*
 * Posts a teacher's evaluation of a student and parses the response's data object into a mutation
 * result, with exceptions captured in the returned Result.
 */
package com.ralvero.app.data.remote

import org.json.JSONObject
import java.util.UUID

suspend fun QcmApiClient.submitTeacherStudentEvaluation(
    token: String,
    studentUserId: String,
    evaluationType: String,
    periodKey: String?,
    dimensions: Map<String, Int>,
    comment: String?
): Result<RemoteTeacherStudentEvaluationMutation> = runCatching {
    val body = JSONObject()
        .put("studentUserId", studentUserId)
        .put("evaluationType", evaluationType)
        .put("clientRequestId", UUID.randomUUID().toString().replace("-", ""))
        .put("dimensions", JSONObject().apply {
            // Every map entry is copied as key to score, with no filtering against a template.
            dimensions.forEach { (key, score) -> put(key, score) }
        })
    // periodKey is sent untrimmed, but only when non-blank; comment is trimmed first and then
    // dropped if blank.
    periodKey?.takeIf { it.isNotBlank() }?.let { body.put("periodKey", it) }
    comment?.trim()?.takeIf { it.isNotBlank() }?.let { body.put("comment", it) }
    // getJSONObject throws when data is missing or not an object, which runCatching turns into a
    // failure.
    val data = jsonRequest("/v1/teacher/student-evaluations", "POST", token, body).getJSONObject("data")
    parseTeacherStudentEvaluationMutation(data)
}
