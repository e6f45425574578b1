/*
 * Fetches one student's details for a teacher on the IO dispatcher and returns them as a Result.
 * Optional profile fields that are absent in the response become null.
 */
package com.ralvero.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun QcmApiClient.getTeacherStudentDetail(
        accessToken: String,
        userId: String,
        includePhone: Boolean,
    ): Result<RemoteTeacherStudentDetail> = withContext(Dispatchers.IO) {
    runCatching {
        // When includePhone is false no query is sent, and phone is simply left null if the
        // response lacks it.
        val suffix = if (includePhone) "?includePhone=true" else ""
        // userId is URL-encoded because it sits inside the path.
        val json = jsonRequest("/v1/teacher/students/${userId.urlEncoded()}$suffix", token = accessToken)
            .getJSONObject("data")
        // Only studentId and studentNumber fall back to empty strings; every other field is
        // nullable.
        RemoteTeacherStudentDetail(
            studentId = json.optString("studentId", ""),
            studentNumber = json.optString("studentNumber", ""),
            displayName = json.optNullableString("displayName"),
            collegeId = json.optNullableString("collegeId"),
            classId = json.optNullableString("classId"),
            className = json.optNullableString("className"),
            leaveStatus = json.optNullableString("leaveStatus"),
            phoneLast4 = json.optNullableString("phoneLast4"),
            phone = json.optNullableString("phone"),
        )
    }
}
