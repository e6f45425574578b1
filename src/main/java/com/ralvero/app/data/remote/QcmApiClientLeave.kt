/*
 * Fetches leave data for three audiences and maps the JSON into remote models. The three list
 * calls all hand the reply's "data" array to parseLeaveRequests, so a change to that mapper
 * changes every list. The class summary, counselor assignments and single-request detail are
 * mapped inline. Each call is wrapped in runCatching, so a missing "data" key, a non-object
 * element or a request failure comes back as a failed Result instead of a throw. No call depends
 * on another having run first.
 */
package com.ralvero.app.data.remote

import org.json.JSONArray
import org.json.JSONObject

// Leave reads. The student's own requests and the reviewer's queue share one list endpoint told
// apart by scope; teachers get today's view per class. Mutations live in their own files.

suspend fun QcmApiClient.listMyLeaveRequests(token: String): Result<List<RemoteLeaveRequest>> = runCatching {
    parseLeaveRequests(jsonRequest("/v1/leave-requests?scope=mine", token = token).getJSONArray("data"))
}

suspend fun QcmApiClient.listCounselorLeaveRequests(token: String): Result<List<RemoteLeaveRequest>> = runCatching {
    parseLeaveRequests(jsonRequest("/v1/leave-requests?scope=review", token = token).getJSONArray("data"))
}

/**
 * Uses a separate teacher path rather than a scope value, but its rows are parsed the same way as
 * the other two lists.
 */
suspend fun QcmApiClient.getTodayTeacherLeaveRequests(token: String): Result<List<RemoteLeaveRequest>> = runCatching {
    parseLeaveRequests(jsonRequest("/v1/teacher/leave-requests/today", token = token).getJSONArray("data"))
}

suspend fun QcmApiClient.getTodayLeaveClassSummary(token: String): Result<List<RemoteTodayLeaveClassSummary>> =
    runCatching {
        val data = jsonRequest("/v1/teacher/leave-summary/today", token = token).getJSONArray("data")
        List(data.length()) { index ->
            val item = data.getJSONObject(index)
            RemoteTodayLeaveClassSummary(
                classId = item.optString("classId", ""),
                className = item.optString("className", ""),
                pendingStudentCount = item.optInt("pendingStudentCount", 0),
                approvedStudentCount = item.optInt("approvedStudentCount", 0),
            )
        }
    }

suspend fun QcmApiClient.getTeacherCounselorAssignments(token: String): Result<RemoteTeacherCounselorAssignments> =
    runCatching {
        val data = jsonRequest("/v1/teacher/counselor-assignments", token = token).getJSONObject("data")
        // A missing classes array gives an empty list while hasCounselorCapability is still read
        // on its own, so the result can be capable with no classes.
        val classes = data.optJSONArray("classes") ?: JSONArray()
        RemoteTeacherCounselorAssignments(
            hasCounselorCapability = data.optBoolean("hasCounselorCapability", false),
            classes = List(classes.length()) { index ->
                val item = classes.getJSONObject(index)
                RemoteCounselorClass(
                    classId = item.optString("classId", ""),
                    className = item.optString("className", ""),
                    classCode = item.optString("classCode", ""),
                    collegeName = item.optNullableString("collegeName"),
                )
            },
        )
    }

/**
 * The request id is URL-encoded into the path and also serves as the fallback id when the reply
 * omits one.
 */
suspend fun QcmApiClient.getLeaveDetail(token: String, requestId: String): Result<RemoteLeaveDetail> = runCatching {
    val data = jsonRequest("/v1/leave-requests/${requestId.urlEncoded()}", token = token).getJSONObject("data")
    // Opinions keep the reply's order, and a missing array gives an empty list.
    val opinions = data.optJSONArray("approvalOpinions") ?: JSONArray()
    // leavesCampus stays null when the key is missing or JSON null, which keeps "unknown" apart
    // from false. displayStatus falls back to status, so a reply carrying only status "PENDING"
    // shows "PENDING" in both.
    RemoteLeaveDetail(
        id = data.optString("id", requestId),
        studentName = data.optString("studentName", ""),
        studentNumber = data.optString("studentNumber", ""),
        leaveType = data.optString("leaveType", ""),
        startsAt = data.optString("startsAt", ""),
        endsAt = data.optString("endsAt", ""),
        reason = data.optNullableString("reason"),
        leavesCampus = if (data.isNull("leavesCampus")) null else data.optBoolean("leavesCampus"),
        emergencyContact = data.optNullableString("emergencyContact"),
        status = data.optString("status", ""),
        displayStatus = data.optString("displayStatus", data.optString("status", "")),
        version = data.optInt("version", 0),
        submittedAt = data.optNullableString("submittedAt"),
        approvedAt = data.optNullableString("approvedAt"),
        cancelledAt = data.optNullableString("cancelledAt"),
        approvalOpinions = List(opinions.length()) { index ->
            val item = opinions.getJSONObject(index)
            RemoteLeaveApprovalOpinion(
                action = item.optString("action", ""),
                opinion = item.optNullableString("opinion"),
                fromStatus = item.optString("fromStatus", ""),
                toStatus = item.optString("toStatus", ""),
                requestVersion = item.optInt("requestVersion", 0),
                createdAt = item.optString("createdAt", ""),
            )
        },
    )
}

/**
 * Unlike the detail view, reason and submittedAt are never null here: a missing or null value
 * becomes an empty string, so callers test for blank rather than null.
 */
private fun parseLeaveRequests(data: JSONArray): List<RemoteLeaveRequest> = List(data.length()) { index ->
    val item: JSONObject = data.getJSONObject(index)
    RemoteLeaveRequest(
        id = item.optString("id", ""),
        leaveType = item.optString("leaveType", ""),
        startsAt = item.optString("startsAt", ""),
        endsAt = item.optString("endsAt", ""),
        status = item.optString("status", ""),
        version = item.optInt("version", 0),
        reason = item.optNullableString("reason").orEmpty(),
        studentName = item.optString("studentName", ""),
        studentNumber = item.optString("studentNumber", ""),
        className = item.optString("className", ""),
        submittedAt = item.optNullableString("submittedAt").orEmpty(),
    )
}
