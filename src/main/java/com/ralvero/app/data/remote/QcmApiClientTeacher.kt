/*
 * Wraps the teacher endpoints as suspend extensions on QcmApiClient. Each one calls jsonRequest
 * with the caller's token, reads the response's "data" member and maps it into Remote models.
 * Everything runs inside runCatching, so network errors, a missing "data" member and malformed
 * elements all come back as a failed Result instead of throwing. Inside each element the fields
 * are read leniently: absent keys get defaults and absent arrays are treated as empty. The course
 * list hands each element to parseTeacherCourse, the shared parser at the end.
 */
package com.ralvero.app.data.remote

import org.json.JSONArray
import org.json.JSONObject

// The teacher workspace: courses with their sessions, the own ranking, a session's classroom
// roster, the assigned classes with their students, and student evaluations.

suspend fun QcmApiClient.listTeacherCourses(token: String): Result<List<RemoteTeacherCourse>> = runCatching {
    // getJSONArray throws when "data" is missing or not an array, which yields a failed Result.
    val data = jsonRequest("/v1/teacher/courses", token = token).getJSONArray("data")
    List(data.length()) { parseTeacherCourse(data.getJSONObject(it)) }
}

suspend fun QcmApiClient.getOwnTeacherRanking(token: String): Result<RemoteTeacherRankingSummary> = runCatching {
    val data = jsonRequest("/v1/teacher/ranking", token = token).getJSONObject("data")
    // A missing "entries" array gives an empty entries list rather than a failure.
    val entries = data.optJSONArray("entries") ?: JSONArray()
    // For rank and score, isNull is true both for a missing key and for JSON null, so either case
    // maps to null; an explicit 0 stays 0.
    RemoteTeacherRankingSummary(
        available = data.optBoolean("available", false),
        rank = data.optInt("rank").takeUnless { data.isNull("rank") },
        score = data.optDouble("score").takeUnless { data.isNull("score") },
        validCount = data.optInt("validCount", 0),
        snapshotKey = data.optNullableString("snapshotKey"),
        reason = data.optNullableString("reason"),
        entries = List(entries.length()) { index ->
            val item = entries.getJSONObject(index)
            // An entry without its own rank falls back to its position, so the third entry becomes
            // rank 3.
            RemoteTeacherRankingEntry(
                rank = item.optInt("rank", index + 1),
                displayName = item.optString("displayName", "教师"),
                score = item.optDouble("score", 0.0),
                validCount = item.optInt("validCount", 0),
                isMe = item.optBoolean("isMe", false),
            )
        },
    )
}

suspend fun QcmApiClient.getTeacherClassroomRoster(
    token: String,
    courseId: String,
    sessionId: String,
): Result<RemoteClassroomRoster> = runCatching {
    // Both ids go through urlEncoded before they are placed in the path.
    val data = jsonRequest(
        "/v1/teacher/courses/${courseId.urlEncoded()}/sessions/${sessionId.urlEncoded()}/roster",
        token = token,
    ).getJSONObject("data")
    val students = data.optJSONArray("students") ?: JSONArray()
    // courseId and sessionId fall back to the values that were requested when the response leaves
    // them out, while names and status fall back to empty strings.
    RemoteClassroomRoster(
        courseId = data.optString("courseId", courseId),
        courseName = data.optString("courseName", ""),
        sessionId = data.optString("sessionId", sessionId),
        sessionTitle = data.optString("sessionTitle", ""),
        sessionStatus = data.optString("sessionStatus", ""),
        students = List(students.length()) { index ->
            val item = students.getJSONObject(index)
            // When optNullableString yields null, leaveStatus falls back to "NONE", so it is never
            // null in the model.
            RemoteClassroomStudent(
                id = item.optString("id", ""),
                displayName = item.optString("displayName", "学生"),
                className = item.optNullableString("className"),
                leaveStatus = item.optNullableString("leaveStatus") ?: "NONE",
                // A student without a record for this session has none yet
                record = item.optJSONObject("record")?.let { record ->
                    RemoteClassroomRecord(
                        id = record.optString("id", ""),
                        scoreDelta = record.optInt("scoreDelta", 0),
                        reasonCode = record.optString("reasonCode", ""),
                        note = record.optNullableString("note"),
                        status = record.optString("status", ""),
                        recordedAt = record.optString("recordedAt", ""),
                    )
                },
            )
        },
    )
}

suspend fun QcmApiClient.listTeacherAssignedClasses(token: String): Result<List<RemoteTeacherAssignedClass>> =
    runCatching {
        val data = jsonRequest("/v1/teacher/classes", token = token).getJSONArray("data")
        List(data.length()) { index ->
            val item = data.getJSONObject(index)
            // collegeName alone may be null; the class id, name and code default to empty strings.
            RemoteTeacherAssignedClass(
                classId = item.optString("classId", ""),
                className = item.optString("className", ""),
                classCode = item.optString("classCode", ""),
                collegeName = item.optNullableString("collegeName"),
            )
        }
    }

/** The students of one class matching [search], at most [limit]; second is the total match count. */
suspend fun QcmApiClient.listTeacherStudents(
    accessToken: String,
    classId: String,
    search: String = "",
    limit: Int = 100,
): Result<Pair<List<RemoteTeacherStudent>, Int>> = runCatching {
    // The search text is trimmed, and a blank result adds no q parameter at all. For example,
    // search "  li " sends q built from "li", while "   " sends only classId and limit.
    val query = buildString {
        append("?classId=").append(classId.urlEncoded())
        search.trim().takeIf { it.isNotBlank() }?.let { append("&q=").append(it.urlEncoded()) }
        append("&limit=").append(limit)
    }
    // The response wraps the page in an object, with the list under "items" and the count under
    // "total".
    val data = jsonRequest("/v1/teacher/students$query", token = accessToken).getJSONObject("data")
    val items = data.optJSONArray("items") ?: JSONArray()
    val students = List(items.length()) { index ->
        val item = items.getJSONObject(index)
        RemoteTeacherStudent(
            studentId = item.optString("studentId", ""),
            studentNumber = item.optString("studentNumber", ""),
            displayName = item.optNullableString("displayName"),
            collegeId = item.optNullableString("collegeId"),
            className = item.optNullableString("className"),
            leaveStatus = item.optNullableString("leaveStatus") ?: "NONE",
            phoneLast4 = item.optNullableString("phoneLast4"),
        )
    }
    // When the server omits total, the number of parsed items stands in for it, so three items and
    // no total give (students, 3).
    students to data.optInt("total", students.size)
}

suspend fun QcmApiClient.listTeacherStudentEvaluations(token: String, studentUserId: String): Result<List<RemoteTeacherStudentEvaluation>> =
    runCatching {
        // The student is chosen by the studentUserId query parameter, and the response's data is a
        // plain array.
        val data = jsonRequest(
            "/v1/teacher/student-evaluations?studentUserId=${studentUserId.urlEncoded()}",
            token = token,
        ).getJSONArray("data")
        List(data.length()) { index ->
            val item = data.getJSONObject(index)
            // Missing fields default to type "DAILY", revisionNo and ruleVersion 1 and status
            // "ACTIVE". dimensions receives whatever toIntMap makes of optJSONObject, which is
            // null when the key is absent.
            RemoteTeacherStudentEvaluation(
                id = item.optString("id", ""),
                evaluationType = item.optString("evaluationType", "DAILY"),
                periodKey = item.optNullableString("periodKey"),
                dimensions = item.optJSONObject("dimensions").toIntMap(),
                totalScore = item.optInt("totalScore", 0),
                comment = item.optNullableString("comment"),
                revisionNo = item.optInt("revisionNo", 1),
                ruleVersion = item.optInt("ruleVersion", 1),
                status = item.optString("status", "ACTIVE"),
                createdAt = item.optString("createdAt", ""),
            )
        }
    }

/**
 * Shared by listTeacherCourses for each array element. A course without a "sessions" array gets an
 * empty session list.
 */
internal fun parseTeacherCourse(item: JSONObject): RemoteTeacherCourse {
    val sessions = item.optJSONArray("sessions") ?: JSONArray()
    return RemoteTeacherCourse(
        id = item.optString("id", ""),
        code = item.optString("code", ""),
        name = item.optString("name", ""),
        term = item.optString("term", ""),
        studentCount = item.optInt("studentCount", 0),
        teacherName = item.optString("teacherName", ""),
        sessions = List(sessions.length()) { index ->
            val session = sessions.getJSONObject(index)
            // A session without sessionNumber is numbered by its position plus one, so the first
            // such session gets 1.
            RemoteCourseSession(
                id = session.optString("id", ""),
                title = session.optString("title", ""),
                sessionNumber = session.optInt("sessionNumber", index + 1),
                startsAt = session.optString("startsAt", ""),
                status = session.optString("status", ""),
            )
        },
    )
}
