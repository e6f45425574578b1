/*
 * Posts one classroom score change for a student in a course session and returns fixed
 * confirmation text after the request returns.
 */
package com.ralvero.app.data.remote

import org.json.JSONObject
import java.util.UUID

suspend fun QcmApiClient.submitTeacherClassroomRecord(
    courseId: String,
    sessionId: String,
    studentUserId: String,
    scoreDelta: Int,
    reasonCode: String,
    note: String,
    token: String
): Result<String> = runCatching {
    // Each call gets a fresh clientRequestId, so a retry made by calling again carries a different
    // id; the note is trimmed but sent even when empty.
    jsonRequest(
        path = "/v1/teacher/classroom-records",
        method = "POST",
        token = token,
        body = JSONObject()
            .put("courseId", courseId)
            .put("sessionId", sessionId)
            .put("studentUserId", studentUserId)
            .put("scoreDelta", scoreDelta)
            .put("reasonCode", reasonCode)
            .put("note", note.trim())
            .put("clientRequestId", "android-classroom-${UUID.randomUUID()}")
    )
    "课堂记录已提交"
}
