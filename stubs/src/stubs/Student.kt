package stubs

import java.time.LocalDate
import org.json.JSONObject

// Student workspace: courses, daily tasks, classroom records, course evaluations, class rankings, the rank season
// and its leaderboard, teacher rankings, the extended growth profile, position and competition records.

private val OPEN_SEASON = setOf("PLACEMENT", "ACTIVE", "LOCKING", "SETTLING", "PUBLIC_REVIEW")
private val POSITION_KEYS = listOf("positionType", "positionName", "organization", "startDate", "endDate", "isCurrent", "responsibilities")
private val COMPETITION_KEYS = listOf("competitionName", "level", "category", "award", "awardDate", "teacher", "teamName", "contribution")
private val PROFILE_KEYS = listOf("classPosition", "competitionExperience", "campusExperience", "honors", "skills", "selfIntroduction")

fun State.courseJson(c: Course) = obj(
    "id" to c.id, "code" to c.code, "name" to c.name, "term" to c.term, "studentCount" to studentsOf(c.classIds).size,
    "teacherName" to (users[c.teacherId]?.displayName ?: ""), "classIds" to c.classIds,
    "sessions" to c.sessions.map { obj("id" to it.id, "title" to it.title, "sessionNumber" to it.number, "startsAt" to it.startsAt, "status" to it.status) })

private fun Call.student(): User = me.also { if (it.role != "STUDENT") forbidden("仅学生可用") }

/** Classroom points of a student (sum of active classroom records). */
fun State.classroomPoints(userId: String) = records.filter { it.studentId == userId && it.status == "ACTIVE" }.sumOf { it.scoreDelta }

private fun State.metricScore(userId: String, metric: String): Int {
    val pet = activePet(userId)
    val petScore = pet?.let { it.level * 10 + it.exp / 10 } ?: 0
    return when (metric) {
        "CLASSROOM" -> classroomPoints(userId)
        "PET" -> petScore
        "PET_LEVEL" -> pet?.level ?: 1
        "PET_EXP" -> pet?.exp ?: 0
        "PET_HEALTH" -> pet?.health ?: 100
        else -> 60 + classroomPoints(userId) * 5 + petScore
    }
}

private fun State.tierOf(points: Int): Pair<String, Int> {
    val rules = tierRules.sortedBy { it.getInt("minPoints") }
    val index = rules.indexOfLast { points >= it.getInt("minPoints") }.coerceAtLeast(0)
    val rule = rules[index]
    val nextMin = rules.getOrNull(index + 1)?.getInt("minPoints") ?: (rule.getInt("minPoints") + 300)
    val span = (nextMin - rule.getInt("minPoints")).coerceAtLeast(1)
    val divisions = rule.optInt("divisions", 3)
    val division = divisions - ((points - rule.getInt("minPoints")) * divisions / span).coerceIn(0, divisions - 1)
    return rule.getString("code") to division
}

private fun State.rankLabel(points: Int): String {
    val (code, division) = tierOf(points)
    val name = tierRules.firstOrNull { it.getString("code") == code }?.getString("name") ?: code
    return "$name ${listOf("I", "II", "III", "IV", "V").getOrElse(division - 1) { division.toString() }}"
}

private fun State.seasonFor(id: String): Season? =
    if (id.isNotEmpty()) seasons[id] else seasons.values.lastOrNull { it.status in OPEN_SEASON }

private fun State.experienceJson(e: Experience, keys: List<String>) = obj("id" to e.id, "status" to e.status).also { o ->
    keys.forEach { k -> o.put(k, e.fields.opt(k) ?: "") }
}

private fun Call.saveExperience(map: LinkedHashMap<String, Experience>, prefix: String, keys: List<String>, required: String, label: String): Reply {
    val user = student()
    if (s(required).isEmpty()) badRequest("VALIDATION_FAILED", "请填写$label")
    val submit = s("action").uppercase() == "SUBMIT"
    val id = s("id")
    val fields = JSONObject().also { o -> keys.forEach { o.put(it, body.opt(it) ?: "") } }
    val item = if (id.isEmpty()) Experience(newId(prefix), user.id, fields, "DRAFT").also { map[it.id] = it } else {
        map[id]?.takeIf { it.userId == user.id } ?: notFound("记录不存在")
    }
    if (item.status == "APPROVED") conflict("RECORD_LOCKED", "已审核通过的记录不能修改")
    item.fields = fields
    item.status = if (submit) "SUBMITTED" else "DRAFT"
    return Reply(obj("id" to item.id, "status" to item.status), if (submit) "已提交审核" else "草稿已保存")
}

fun studentRoutes() {
    route("GET", "/v1/students/me/courses") {
        val user = student()
        st.courses.values.filter { user.classId in it.classIds }.map { st.courseJson(it) }
    }

    route("GET", "/v1/students/me/daily-tasks") {
        val user = student()
        val today = LocalDate.now().toString()
        st.tasks.map { t ->
            val done = st.taskDone[user.id to t.type]?.takeIf { it.startsWith(today) }
            obj("type" to t.type, "title" to t.title, "coinReward" to t.coinReward, "expReward" to t.expReward,
                "healthDelta" to t.healthDelta, "completed" to (done != null), "completedAt" to done)
        }
    }

    route("POST", "/v1/students/me/daily-tasks/{type}/complete") {
        val user = student()
        val task = st.tasks.firstOrNull { it.type == p("type") } ?: notFound("任务不存在")
        if (st.taskDone[user.id to task.type]?.startsWith(LocalDate.now().toString()) == true) conflict("TASK_ALREADY_COMPLETED", "今天已经完成过这个任务")
        st.taskDone[user.id to task.type] = stamp()
        st.addCoins(user.id, task.coinReward, "每日任务：${task.title}")
        st.activePet(user.id)?.gain(task.expReward, task.healthDelta)
        msg("完成「${task.title}」：金币 +${task.coinReward}，经验 +${task.expReward}")
    }

    route("GET", "/v1/students/me/classroom-records") {
        val user = student()
        st.records.filter { it.studentId == user.id && it.status == "ACTIVE" }.sortedByDescending { it.createdAt }.map { r ->
            val course = st.courses[r.courseId]
            obj("id" to r.id, "courseName" to course?.name, "sessionTitle" to course?.sessions?.firstOrNull { it.id == r.sessionId }?.title,
                "teacherName" to st.users[r.teacherId]?.displayName, "scoreDelta" to r.scoreDelta, "reasonCode" to r.reasonCode,
                "note" to r.note, "createdAt" to r.createdAt)
        }
    }

    route("GET", "/v1/students/me/evaluation-template") { student(); st.template }

    route("GET", "/v1/students/me/evaluations") {
        val user = student()
        val period = st.periods.values.lastOrNull { it.status == "PUBLISHED" }
        st.courses.values.filter { user.classId in it.classIds }.map { c ->
            val done = period?.let { p -> st.evaluations.firstOrNull { it.periodId == p.id && it.courseId == c.id && it.studentId == user.id } }
            obj("courseId" to c.id, "courseName" to c.name, "courseCode" to c.code, "teacherName" to st.users[c.teacherId]?.displayName,
                "deadlineAt" to (period?.deadlineAt ?: ""), "evaluated" to (done != null), "evaluationScores" to (done?.scores ?: emptyMap<String, Int>()),
                "suggestion" to done?.suggestion, "periodKey" to period?.periodKey)
        }
    }

    route("POST", "/v1/students/me/evaluations") {
        val user = student()
        val period = st.periods.values.lastOrNull { it.status == "PUBLISHED" } ?: conflict("EVALUATION_CLOSED", "当前没有开放的评教")
        val course = st.courses[need("courseId", "课程")]?.takeIf { user.classId in it.classIds } ?: notFound("课程不存在")
        if (st.evaluations.any { it.periodId == period.id && it.courseId == course.id && it.studentId == user.id }) conflict("ALREADY_EVALUATED", "该课程已完成评教")
        val min = st.template.optInt("scoreMin", 1)
        val max = st.template.optInt("scoreMax", 5)
        val scoresIn = body.optJSONObject("scores") ?: JSONObject()
        val scores = linkedMapOf<String, Int>()
        st.template.optJSONArray("dimensions").objects().forEach { d ->
            val value = scoresIn.optJSONObject(d.getString("key"))?.let { if (it.has(d.getString("itemKey"))) it.getInt(d.getString("itemKey")) else null }
            if (value == null) { if (d.optBoolean("required")) badRequest("VALIDATION_FAILED", "请为「${d.getString("label")}」评分"); return@forEach }
            if (value !in min..max) badRequest("VALIDATION_FAILED", "评分需在 $min-$max 之间")
            scores[d.getString("key")] = value
        }
        val suggestion = s("suggestion").ifEmpty { null }
        if ((suggestion?.length ?: 0) > st.template.optInt("suggestionMaxLength", 500)) badRequest("VALIDATION_FAILED", "建议内容过长")
        st.evaluations += Evaluation(period.id, course.id, user.id, scores, suggestion)
        msg("评教已提交，感谢你的匿名反馈")
    }

    route("GET", "/v1/students/me/rankings") {
        val user = student()
        val scope = q("scope").ifEmpty { "CLASS" }.uppercase()
        val metric = q("metric").ifEmpty { "COMPOSITE" }.uppercase()
        val peers = st.users.values.filter { u ->
            u.role == "STUDENT" && u.status == "ACTIVE" && when (scope) {
                "CLASS" -> u.classId != null && u.classId == user.classId
                "COLLEGE" -> u.collegeId != null && u.collegeId == user.collegeId
                "SCHOOL" -> true
                else -> badRequest("INVALID_SCOPE", "不支持的排名范围")
            }
        }
        if (peers.size < 2) return@route obj("available" to false, "reason" to "NOT_ENOUGH_PARTICIPANTS", "scope" to scope, "metric" to metric)
        val ranked = peers.map { it to st.metricScore(it.id, metric) }.sortedByDescending { it.second }
        val entries = ranked.mapIndexed { i, (u, score) ->
            val pet = st.activePet(u.id)
            obj("rank" to i + 1, "displayName" to if (u.id == user.id) u.displayName else u.displayName.take(1) + "同学", "score" to score,
                "isMe" to (u.id == user.id), "anonymous" to (u.id != user.id), "rankLabel" to st.rankLabel(score),
                "petLevel" to (pet?.level ?: 1), "petExp" to (pet?.exp ?: 0), "petHealth" to (pet?.health ?: 100))
        }
        val mine = entries.firstOrNull { it.getBoolean("isMe") }
        obj("available" to true, "snapshotKey" to "$scope-$metric-${LocalDate.now()}", "scope" to scope, "metric" to metric,
            "entries" to entries.take(50), "myRank" to mine, "highestRankLabel" to mine?.getString("rankLabel"))
    }

    route("GET", "/v1/students/me/rank-season") {
        val user = student()
        val season = st.seasonFor(q("seasonId")) ?: return@route obj("available" to false, "reason" to "SEASON_NOT_STARTED")
        val points = season.points[user.id] ?: return@route obj("available" to false, "reason" to "SEASON_STANDING_NOT_READY")
        val (tier, division) = st.tierOf(points)
        val highest = st.seasons.values.mapNotNull { it.points[user.id] }.maxOrNull() ?: points
        val (hTier, hDivision) = st.tierOf(highest)
        val finished = season.status in setOf("PUBLIC_REVIEW", "ENDED", "ARCHIVED")
        val rank = season.points.values.count { it > points } + 1
        val history = st.seasons.values.filter { it.id != season.id && it.status in setOf("ENDED", "ARCHIVED") && user.id in it.points }.map { h ->
            val p = h.points.getValue(user.id)
            val (t, d) = st.tierOf(p)
            obj("seasonId" to h.id, "seasonKey" to h.seasonKey, "name" to h.name, "semesterCode" to h.semesterCode, "finalPoints" to p,
                "finalTier" to t, "finalDivision" to d, "finalRank" to h.points.values.count { it > p } + 1)
        }
        obj("available" to true, "current" to obj(
            "seasonId" to season.id, "seasonKey" to season.seasonKey, "name" to season.name, "semesterCode" to season.semesterCode,
            "seasonStatus" to season.status, "ruleVersion" to season.ruleVersion, "seasonPoints" to points, "currentTier" to tier,
            "currentDivision" to division, "highestTier" to hTier, "highestDivision" to hDivision,
            "placementRemaining" to if (season.status == "PLACEMENT") 3 else 0, "finalPoints" to if (finished) points else null,
            "finalTier" to if (finished) tier else null, "finalDivision" to if (finished) division else null,
            "finalRank" to if (finished) rank else null, "updatedAt" to season.updatedAt, "tierRules" to st.tierRules),
            "history" to history,
            "events" to st.rankEvents.filter { it.seasonId == season.id && it.userId == user.id }.sortedByDescending { it.effectiveAt }.map {
                obj("id" to it.id, "eventType" to it.eventType, "businessType" to it.businessType, "appliedPoints" to it.appliedPoints,
                    "status" to it.status, "effectiveAt" to it.effectiveAt)
            })
    }

    route("GET", "/v1/students/me/rank-season/leaderboard") {
        val user = student()
        val season = st.seasonFor(q("seasonId")) ?: return@route obj("available" to false, "reason" to "SEASON_NOT_STARTED")
        val previous = st.seasons.values.lastOrNull { it.id != season.id && it.status in setOf("ENDED", "ARCHIVED") }
        val ranked = season.points.entries.sortedByDescending { it.value }
        val prevRank = previous?.points?.entries?.sortedByDescending { it.value }?.mapIndexed { i, e -> e.key to i + 1 }?.toMap().orEmpty()
        val offset = q("cursor").toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = q("limit").toIntOrNull()?.coerceIn(1, 100) ?: 20
        val entries = ranked.drop(offset).take(limit).mapIndexed { i, (userId, points) ->
            val rank = offset + i + 1
            val (tier, division) = st.tierOf(points)
            val name = st.users[userId]?.displayName ?: "成员"
            obj("rank" to rank, "rankChange" to prevRank[userId]?.let { it - rank }, "displayName" to if (userId == user.id) name else name.take(1) + "同学",
                "anonymous" to (userId != user.id), "points" to points, "tier" to tier, "division" to division, "isMe" to (userId == user.id))
        }
        obj("available" to true, "seasonId" to season.id, "seasonName" to season.name, "semesterCode" to season.semesterCode,
            "total" to ranked.size, "entries" to entries, "nextCursor" to (offset + limit).takeIf { it < ranked.size })
    }

    route("GET", "/v1/students/me/teacher-rankings") {
        val user = student()
        val teacherIds = st.courses.values.filter { user.classId in it.classIds }.map { it.teacherId }.distinct()
        teacherRanking(st).filter { it.first.id in teacherIds }.mapIndexed { i, (teacher, score, count) ->
            obj("rank" to i + 1, "displayName" to teacher.displayName, "score" to score.toInt(), "isMe" to false, "anonymous" to false,
                "rankLabel" to "有效评价 $count 份", "validCount" to count)
        }
    }

    route("GET", "/v1/students/me/profile") {
        val user = student()
        val profile = st.profiles[user.id] ?: JSONObject()
        obj(*PROFILE_KEYS.map { it to profile.optString(it, "") }.toTypedArray())
    }

    route("PATCH", "/v1/students/me/profile") {
        val user = student()
        if (PROFILE_KEYS.any { s(it).length > 1000 }) badRequest("VALIDATION_FAILED", "每一项不能超过 1000 字")
        st.profiles[user.id] = JSONObject().also { o -> PROFILE_KEYS.forEach { o.put(it, s(it)) } }
        msg("成长档案已保存")
    }

    route("GET", "/v1/students/me/positions") {
        val user = student()
        st.positions.values.filter { it.userId == user.id }.map { st.experienceJson(it, POSITION_KEYS) }
    }
    route("POST", "/v1/students/me/positions") { saveExperience(st.positions, "pos", POSITION_KEYS, "positionName", "职务名称") }
    route("PATCH", "/v1/students/me/positions") { saveExperience(st.positions, "pos", POSITION_KEYS, "positionName", "职务名称") }
    route("DELETE", "/v1/students/me/positions/{id}") {
        val user = student()
        st.positions[p("id")]?.takeIf { it.userId == user.id } ?: notFound("职务记录不存在")
        st.positions.remove(p("id"))
        msg("职务记录已删除", obj("id" to p("id")))
    }

    route("GET", "/v1/students/me/competitions") {
        val user = student()
        st.competitions.values.filter { it.userId == user.id }.map { st.experienceJson(it, COMPETITION_KEYS) }
    }
    route("POST", "/v1/students/me/competitions") { saveExperience(st.competitions, "cmp", COMPETITION_KEYS, "competitionName", "竞赛名称") }
    route("PATCH", "/v1/students/me/competitions") { saveExperience(st.competitions, "cmp", COMPETITION_KEYS, "competitionName", "竞赛名称") }
    route("DELETE", "/v1/students/me/competitions/{id}") {
        val user = student()
        st.competitions[p("id")]?.takeIf { it.userId == user.id } ?: notFound("竞赛记录不存在")
        st.competitions.remove(p("id"))
        msg("竞赛记录已删除", obj("id" to p("id")))
    }
}

/** Teachers by the average weighted score of their students' course evaluations: (teacher, score 0-100, count). */
fun teacherRanking(st: State): List<Triple<User, Double, Int>> {
    val dims = st.template.optJSONArray("dimensions").objects().associate { it.getString("key") to it.optDouble("weight", 0.25) }
    val max = st.template.optInt("scoreMax", 5).toDouble()
    return st.users.values.filter { it.role == "TEACHER" }.mapNotNull { t ->
        val evaluations = st.evaluations.filter { st.courses[it.courseId]?.teacherId == t.id }
        if (evaluations.isEmpty()) return@mapNotNull null
        val scores = evaluations.map { e ->
            val weight = e.scores.keys.sumOf { dims[it] ?: 0.0 }.takeIf { it > 0 } ?: 1.0
            e.scores.entries.sumOf { (k, v) -> (dims[k] ?: 0.0) * v } / weight / max * 100
        }
        Triple(t, Math.round(scores.average() * 10) / 10.0, evaluations.size)
    }.sortedByDescending { it.second }
}
