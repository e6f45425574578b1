/*
 * Maps the student-facing endpoints to remote models. Each call makes one request, takes the
 * reply's "data" object or array, and fills missing fields with fixed defaults so most partial
 * replies still parse. A missing "data" key, a non-object element or a request error becomes a
 * failed Result through runCatching. Ranking entries and member profiles are built by shared
 * internal parsers that the teacher-ranking and member lookups reuse. The two map helpers at the
 * end turn optional JSON objects into Kotlin maps for evaluation scores and equipped items.
 */
package com.ralvero.app.data.remote

import org.json.JSONArray
import org.json.JSONObject

// The student workspace: courses, daily tasks, classroom records, course evaluations, rankings,
// the growth profile with its position and competition records, and the member directory.

suspend fun QcmApiClient.listStudentCourses(token: String): Result<List<RemoteTeacherCourse>> = runCatching {
    // Courses come back in the teacher-course model and are parsed by parseTeacherCourse.
    val data = jsonRequest("/v1/students/me/courses", token = token).getJSONArray("data")
    List(data.length()) { parseTeacherCourse(data.getJSONObject(it)) }
}

suspend fun QcmApiClient.listDailyTasks(token: String): Result<List<RemoteDailyTask>> = runCatching {
    // Rewards default to 0 and completed to false, and completedAt stays null when absent.
    val data = jsonRequest("/v1/students/me/daily-tasks", token = token).getJSONArray("data")
    List(data.length()) { index ->
        val item = data.getJSONObject(index)
        RemoteDailyTask(
            type = item.optString("type", ""),
            title = item.optString("title", ""),
            coinReward = item.optInt("coinReward", 0),
            expReward = item.optInt("expReward", 0),
            healthDelta = item.optInt("healthDelta", 0),
            completed = item.optBoolean("completed", false),
            completedAt = item.optNullableString("completedAt"),
        )
    }
}

suspend fun QcmApiClient.completeDailyTask(token: String, taskType: String): Result<String> = runCatching {
    // The task type is URL-encoded as a path segment. The call returns the reply's message, or a
    // fixed fallback text.
    jsonRequest("/v1/students/me/daily-tasks/${taskType.urlEncoded()}/complete", "POST", token)
        .optString("message", "任务已完成，奖励已发放")
}

suspend fun QcmApiClient.listStudentClassroomRecords(token: String): Result<List<RemoteStudentClassroomRecord>> =
    runCatching {
        // A missing scoreDelta reads as 0, and note stays null when absent.
        val data = jsonRequest("/v1/students/me/classroom-records", token = token).getJSONArray("data")
        List(data.length()) { index ->
            val item = data.getJSONObject(index)
            RemoteStudentClassroomRecord(
                id = item.optString("id", ""),
                courseName = item.optString("courseName", ""),
                sessionTitle = item.optString("sessionTitle", ""),
                teacherName = item.optString("teacherName", ""),
                scoreDelta = item.optInt("scoreDelta", 0),
                reasonCode = item.optString("reasonCode", ""),
                note = item.optNullableString("note"),
                createdAt = item.optString("createdAt", ""),
            )
        }
    }

suspend fun QcmApiClient.listStudentEvaluations(token: String): Result<List<RemoteStudentEvaluationCourse>> =
    runCatching {
        // evaluationScores goes through toIntMap, so a course with no scores object gets an empty
        // map rather than a failure.
        val data = jsonRequest("/v1/students/me/evaluations", token = token).getJSONArray("data")
        List(data.length()) { index ->
            val item = data.getJSONObject(index)
            RemoteStudentEvaluationCourse(
                courseId = item.optString("courseId", ""),
                courseName = item.optString("courseName", ""),
                courseCode = item.optString("courseCode", ""),
                teacherName = item.optString("teacherName", ""),
                deadlineAt = item.optString("deadlineAt", ""),
                evaluated = item.optBoolean("evaluated", false),
                evaluationScores = item.optJSONObject("evaluationScores").toIntMap(),
                suggestion = item.optNullableString("suggestion"),
            )
        }
    }

suspend fun QcmApiClient.getEvaluationTemplate(token: String): Result<RemoteEvaluationTemplate> = runCatching {
    // When the template reply leaves fields out, the defaults give a 1 to 5 score range and a
    // 500-character limit on suggestions. Dimensions default to required.
    val data = jsonRequest("/v1/students/me/evaluation-template", token = token).getJSONObject("data")
    val dimensions = data.optJSONArray("dimensions") ?: JSONArray()
    RemoteEvaluationTemplate(
        version = data.optInt("version", 1),
        scoreMin = data.optInt("scoreMin", 1),
        scoreMax = data.optInt("scoreMax", 5),
        suggestionMaxLength = data.optInt("suggestionMaxLength", 500),
        dimensions = List(dimensions.length()) { index ->
            val item = dimensions.getJSONObject(index)
            // weight is read as a Double and defaults to 0.0 when missing.
            RemoteEvaluationDimension(
                key = item.optString("key", ""),
                label = item.optString("label", ""),
                helpText = item.optString("helpText", ""),
                weight = item.optDouble("weight", 0.0),
                required = item.optBoolean("required", true),
                itemKey = item.optString("itemKey", ""),
                itemLabel = item.optString("itemLabel", ""),
            )
        },
    )
}

suspend fun QcmApiClient.getStudentRanking(
    token: String,
    scope: String = "CLASS",
    metric: String = "COMPOSITE",
): Result<RemoteStudentRankingSnapshot> = runCatching {
    // scope and metric are URL-encoded into the query. With the defaults, the path ends in
    // ?scope=CLASS&metric=COMPOSITE.
    val data = jsonRequest(
        "/v1/students/me/rankings?scope=${scope.urlEncoded()}&metric=${metric.urlEncoded()}",
        token = token,
    ).getJSONObject("data")
    val entries = data.optJSONArray("entries") ?: JSONArray()
    // scope and metric in the result fall back to the requested values when the reply omits them.
    // myRank is null when the reply has no myRank object.
    RemoteStudentRankingSnapshot(
        available = data.optBoolean("available", false),
        reason = data.optNullableString("reason"),
        snapshotKey = data.optNullableString("snapshotKey"),
        scope = data.optString("scope", scope),
        metric = data.optString("metric", metric),
        entries = List(entries.length()) { parseRankingEntry(entries.getJSONObject(it)) },
        myRank = data.optJSONObject("myRank")?.let(::parseRankingEntry),
        highestRankLabel = data.optNullableString("highestRankLabel"),
    )
}

/** A null or blank seasonId asks for the current season. */
suspend fun QcmApiClient.getRankSeasonLeaderboard(
    token: String,
    seasonId: String?,
): Result<RemoteRankSeasonLeaderboard> = runCatching {
    // Only a non-blank id is sent, URL-encoded; otherwise the suffix is empty.
    val suffix = seasonId?.takeIf { it.isNotBlank() }?.let { "?seasonId=${it.urlEncoded()}" }.orEmpty()
    val data = jsonRequest("/v1/students/me/rank-season/leaderboard$suffix", token = token).getJSONObject("data")
    val entries = data.optJSONArray("entries") ?: JSONArray()
    // total falls back to the number of entries on this page, so a reply with 20 entries and no
    // total reports 20. nextCursor is an Int here, and it is null when missing or JSON null.
    RemoteRankSeasonLeaderboard(
        available = data.optBoolean("available", false),
        seasonId = data.optNullableString("seasonId"),
        seasonName = data.optNullableString("seasonName"),
        semesterCode = data.optNullableString("semesterCode"),
        total = data.optInt("total", entries.length()),
        entries = List(entries.length()) { index ->
            val item = entries.getJSONObject(index)
            // An entry without a rank takes its 1-based position, so the third unranked entry gets
            // 3. rankChange stays null when missing or JSON null, which keeps 0 apart from
            // unknown. tier and division default to SPROUT and 3.
            RemoteRankSeasonLeaderboardEntry(
                rank = item.optInt("rank", index + 1),
                rankChange = item.optInt("rankChange").takeUnless { item.isNull("rankChange") },
                displayName = item.optString("displayName", "成员"),
                anonymous = item.optBoolean("anonymous", false),
                points = item.optInt("points", 0),
                tier = item.optString("tier", "SPROUT"),
                division = item.optInt("division", 3),
                isMe = item.optBoolean("isMe", false),
            )
        },
        nextCursor = data.optInt("nextCursor").takeUnless { data.isNull("nextCursor") },
        reason = data.optNullableString("reason"),
    )
}

suspend fun QcmApiClient.listTeacherRankingsForStudent(token: String): Result<List<RemoteRankingEntry>> =
    runCatching {
        // Teacher rankings reuse parseRankingEntry, so they share its defaults.
        val data = jsonRequest("/v1/students/me/teacher-rankings", token = token).getJSONArray("data")
        List(data.length()) { parseRankingEntry(data.getJSONObject(it)) }
    }

suspend fun QcmApiClient.getStudentExtendedProfile(token: String): Result<RemoteStudentExtendedProfile> =
    runCatching {
        val data = jsonRequest("/v1/students/me/profile", token = token).getJSONObject("data")
        // Every profile field is a plain string that defaults to empty, so an absent field shows
        // as blank rather than null.
        RemoteStudentExtendedProfile(
            classPosition = data.optString("classPosition", ""),
            competitionExperience = data.optString("competitionExperience", ""),
            campusExperience = data.optString("campusExperience", ""),
            honors = data.optString("honors", ""),
            skills = data.optString("skills", ""),
            selfIntroduction = data.optString("selfIntroduction", ""),
        )
    }

suspend fun QcmApiClient.listPositionExperiences(token: String): Result<List<RemotePositionExperience>> =
    runCatching {
        val data = jsonRequest("/v1/students/me/positions", token = token).getJSONArray("data")
        List(data.length()) { index ->
            val item = data.getJSONObject(index)
            // A missing isCurrent defaults to true and a missing status to DRAFT, so sparse rows
            // read as current drafts.
            RemotePositionExperience(
                id = item.optString("id", ""),
                positionType = item.optString("positionType", "CLASS"),
                positionName = item.optString("positionName", ""),
                organization = item.optString("organization", ""),
                startDate = item.optString("startDate", ""),
                endDate = item.optString("endDate", ""),
                isCurrent = item.optBoolean("isCurrent", true),
                responsibilities = item.optString("responsibilities", ""),
                status = item.optString("status", "DRAFT"),
            )
        }
    }

suspend fun QcmApiClient.deletePositionExperience(token: String, id: String): Result<String> = runCatching {
    // Deletes by URL-encoded id and returns the server's message, or a fixed fallback text.
    jsonRequest("/v1/students/me/positions/${id.urlEncoded()}", "DELETE", token).optString("message", "职务记录已删除")
}

suspend fun QcmApiClient.listCompetitionExperiences(token: String): Result<List<RemoteCompetitionExperience>> =
    runCatching {
        val data = jsonRequest("/v1/students/me/competitions", token = token).getJSONArray("data")
        List(data.length()) { index ->
            val item = data.getJSONObject(index)
            // Defaults follow the position records: level SCHOOL, status DRAFT, and the other
            // fields empty.
            RemoteCompetitionExperience(
                id = item.optString("id", ""),
                competitionName = item.optString("competitionName", ""),
                level = item.optString("level", "SCHOOL"),
                category = item.optString("category", ""),
                award = item.optString("award", ""),
                awardDate = item.optString("awardDate", ""),
                teacher = item.optString("teacher", ""),
                teamName = item.optString("teamName", ""),
                contribution = item.optString("contribution", ""),
                status = item.optString("status", "DRAFT"),
            )
        }
    }

suspend fun QcmApiClient.deleteCompetitionExperience(token: String, id: String): Result<String> = runCatching {
    // Same shape as deletePositionExperience, against the competitions path.
    jsonRequest("/v1/students/me/competitions/${id.urlEncoded()}", "DELETE", token).optString("message", "竞赛记录已删除")
}

/** Finds members by name or number; a blank query sends no q and lists the first members. */
suspend fun QcmApiClient.searchMembers(token: String, query: String): Result<List<RemoteMemberProfile>> =
    runCatching {
        // The query is trimmed before the blank check and encoding, so "  Li " is sent as q=Li.
        val suffix = query.trim().takeIf { it.isNotBlank() }?.let { "?q=${it.urlEncoded()}" }.orEmpty()
        val data = jsonRequest("/v1/members$suffix", token = token).getJSONArray("data")
        List(data.length()) { parseMemberProfile(data.getJSONObject(it)) }
    }

suspend fun QcmApiClient.getMemberProfile(token: String, userId: String): Result<RemoteMemberProfile> = runCatching {
    // The user id is URL-encoded into the path, and the reply is parsed by parseMemberProfile, the
    // same parser search results use.
    parseMemberProfile(jsonRequest("/v1/members/${userId.urlEncoded()}", token = token).getJSONObject("data"))
}

/**
 * Shared by class rankings and teacher rankings. rank defaults to 0 here, unlike the season
 * leaderboard, which uses the position. Pet fields default to level 1, exp 0 and health 100.
 */
internal fun parseRankingEntry(item: JSONObject): RemoteRankingEntry = RemoteRankingEntry(
    rank = item.optInt("rank", 0),
    displayName = item.optString("displayName", "成员"),
    score = item.optInt("score", 0),
    isMe = item.optBoolean("isMe", false),
    anonymous = item.optBoolean("anonymous", false),
    rankLabel = item.optString("rankLabel", "校园新星 I"),
    petLevel = item.optInt("petLevel", 1),
    petExp = item.optInt("petExp", 0),
    petHealth = item.optInt("petHealth", 100),
)

/**
 * Nullable fields stay null when absent. petLevel is read with optInt and then checked with
 * isNull, so a missing or JSON-null petLevel gives null rather than 0.
 */
internal fun parseMemberProfile(item: JSONObject): RemoteMemberProfile = RemoteMemberProfile(
    id = item.optString("id", ""),
    displayName = item.optString("displayName", "成员"),
    role = item.optString("role", ""),
    identityType = item.optString("identityType", ""),
    status = item.optString("status", ""),
    collegeName = item.optNullableString("collegeName"),
    className = item.optNullableString("className"),
    petName = item.optNullableString("petName"),
    petLevel = item.optInt("petLevel").takeUnless { item.isNull("petLevel") },
    createdAt = item.optString("createdAt", ""),
)

/** Each key with its Int value; null gives an empty map. */
internal fun JSONObject?.toIntMap(): Map<String, Int> {
    // optJSONObject returns null both for a missing key and for a non-object value, so either case
    // reaches this early return.
    if (this == null) return emptyMap()
    // A value that is not a number reads as 0 rather than failing, so {"clarity": 4, "pace": "x"}
    // gives clarity=4 and pace=0.
    return keys().asSequence().associateWith { optInt(it, 0) }
}

/** Each key with its String value, blanks dropped; null gives an empty map. */
internal fun JSONObject?.toStringMap(): Map<String, String> {
    if (this == null) return emptyMap()
    // Blank values are filtered out after mapping, so {"HAT": "item-1", "SHOE": ""} keeps only
    // HAT.
    return keys().asSequence().associateWith { optString(it, "") }.filterValues { it.isNotBlank() }
}
