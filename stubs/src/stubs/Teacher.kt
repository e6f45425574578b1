package stubs

import org.json.JSONObject

// Teacher workspace: taught courses and session rosters, classroom score records, assigned classes and their
// students (phone revealed on request), student evaluations with revisions, the teacher's own ranking.

private val TSE_KEYS = setOf("overall", "attitude", "learning", "discipline")

private fun Call.teacher(): User = me.also { if (it.role !in STAFF_ROLES) forbidden("仅教师可用") }

private fun State.assignedStudent(teacher: User, studentId: String): User {
    val student = users[studentId]?.takeIf { it.role == "STUDENT" } ?: notFound("学生不存在")
    if (student.classId !in staffClasses(teacher.id)) forbidden("该学生不在你负责的班级")
    return student
}

private fun teacherEvaluationJson(e: TeacherEvaluation) = obj(
    "id" to e.id, "evaluationType" to e.type, "periodKey" to e.periodKey, "dimensions" to e.dimensions,
    "totalScore" to e.dimensions.values.sum(), "comment" to e.comment, "revisionNo" to e.revisionNo, "ruleVersion" to 1,
    "status" to e.status, "createdAt" to e.createdAt, "studentUserId" to e.studentId)

private fun Call.dimensions(): Map<String, Int> {
    val o = body.optJSONObject("dimensions") ?: JSONObject()
    val dims = o.keys().asSequence().associateWith { o.optInt(it, -1) }
    if (dims.isEmpty()) badRequest("VALIDATION_FAILED", "请为各维度评分")
    if (dims.keys.any { it !in TSE_KEYS }) badRequest("VALIDATION_FAILED", "存在未知的评价维度")
    if (dims.values.any { it !in 1..5 }) badRequest("VALIDATION_FAILED", "评分需在 1-5 之间")
    return dims
}

fun teacherRoutes() {
    route("GET", "/v1/teacher/courses") {
        val user = teacher()
        st.courses.values.filter { it.teacherId == user.id }.map { st.courseJson(it) }
    }

    route("GET", "/v1/teacher/courses/{courseId}/sessions/{sessionId}/roster") {
        val user = teacher()
        val course = st.courses[p("courseId")]?.takeIf { it.teacherId == user.id } ?: notFound("课程不存在")
        val session = course.sessions.firstOrNull { it.id == p("sessionId") } ?: notFound("课次不存在")
        obj("courseId" to course.id, "courseName" to course.name, "sessionId" to session.id, "sessionTitle" to session.title,
            "sessionStatus" to session.status, "students" to st.studentsOf(course.classIds).map { s ->
                val record = st.records.lastOrNull { it.sessionId == session.id && it.studentId == s.id && it.status == "ACTIVE" }
                obj("id" to s.id, "displayName" to s.displayName, "className" to st.className(s), "leaveStatus" to st.leaveStatusOf(s.id),
                    "studentNumber" to s.account, "record" to record?.let {
                        obj("id" to it.id, "scoreDelta" to it.scoreDelta, "reasonCode" to it.reasonCode, "note" to it.note, "status" to it.status, "recordedAt" to it.createdAt)
                    })
            })
    }

    route("POST", "/v1/teacher/classroom-records") {
        val user = teacher()
        val course = st.courses[need("courseId", "课程")]?.takeIf { it.teacherId == user.id } ?: notFound("课程不存在")
        val session = course.sessions.firstOrNull { it.id == s("sessionId") } ?: notFound("课次不存在")
        val student = st.users[need("studentUserId", "学生")]?.takeIf { it.role == "STUDENT" && it.classId in course.classIds } ?: notFound("学生不在该课程")
        val delta = body.optInt("scoreDelta", 0)
        if (delta == 0 || delta !in -10..10) badRequest("VALIDATION_FAILED", "分值需在 -10 到 10 之间且不能为 0")
        val reason = need("reasonCode", "记录原因")
        val note = s("note").ifEmpty { null }
        val existing = st.records.lastOrNull { it.sessionId == session.id && it.studentId == student.id && it.status == "ACTIVE" }
        val record = existing?.apply { scoreDelta = delta; reasonCode = reason; this.note = note; createdAt = stamp() }
            ?: ClassroomRecord(newId("rec"), course.id, session.id, student.id, user.id, delta, reason, note).also { st.records += it }
        st.notify(student.id, "课堂表现已记录", "${user.displayName}老师在《${course.name}》${session.title} 为你记录了 ${if (delta > 0) "+" else ""}$delta 分${note?.let { "：$it" } ?: ""}", "CLASSROOM")
        msg("课堂记录已提交", obj("id" to record.id, "scoreDelta" to record.scoreDelta))
    }

    route("GET", "/v1/teacher/classes") {
        val user = teacher()
        st.staffClasses(user.id).mapNotNull { st.classes[it] }.map {
            obj("classId" to it.id, "className" to it.name, "classCode" to it.code, "collegeName" to st.collegeName(it.collegeId))
        }
    }

    route("GET", "/v1/teacher/students") {
        val user = teacher()
        val assigned = st.staffClasses(user.id)
        val classId = q("classId")
        if (classId.isNotEmpty() && classId !in assigned) forbidden("该班级不在你的授权范围内")
        val search = q("q")
        val matched = st.studentsOf(if (classId.isEmpty()) assigned else listOf(classId))
            .filter { search.isEmpty() || it.displayName.contains(search, true) || it.account.contains(search, true) }
        val limit = q("limit").toIntOrNull()?.coerceIn(1, 200) ?: 100
        obj("items" to matched.take(limit).map { s ->
            obj("studentId" to s.id, "studentNumber" to s.account, "displayName" to s.displayName, "collegeId" to s.collegeId,
                "className" to st.className(s), "leaveStatus" to st.leaveStatusOf(s.id), "phoneLast4" to s.phone?.takeLast(4))
        }, "total" to matched.size)
    }

    route("GET", "/v1/teacher/students/{studentId}") {
        val user = teacher()
        val s = st.assignedStudent(user, p("studentId"))
        val reveal = q("includePhone") == "true"
        if (reveal) st.audit(user, "TEACHER", "REVEAL_PHONE", "USER", s.id, "查看完整手机号")
        obj("studentId" to s.id, "studentNumber" to s.account, "displayName" to s.displayName, "collegeId" to s.collegeId,
            "classId" to s.classId, "className" to st.className(s), "leaveStatus" to st.leaveStatusOf(s.id),
            "phoneLast4" to s.phone?.takeLast(4), "phone" to if (reveal) s.phone else null)
    }

    route("GET", "/v1/teacher/student-evaluations") {
        val user = teacher()
        val student = st.assignedStudent(user, q("studentUserId").ifEmpty { badRequest("VALIDATION_FAILED", "请选择学生") })
        st.teacherEvaluations.values.filter { it.teacherId == user.id && it.studentId == student.id }.sortedByDescending { it.createdAt }.map { teacherEvaluationJson(it) }
    }

    route("POST", "/v1/teacher/student-evaluations") {
        val user = teacher()
        val student = st.assignedStudent(user, need("studentUserId", "学生"))
        val type = s("evaluationType").uppercase()
        if (type !in setOf("DAILY", "MONTHLY")) badRequest("VALIDATION_FAILED", "不支持的评价类型")
        val periodKey = s("periodKey").ifEmpty { null }
        if (type == "MONTHLY") {
            if (periodKey == null || !Regex("^\\d{4}-\\d{2}$").matches(periodKey)) badRequest("VALIDATION_FAILED", "月度评价需要填写月份，如 2026-12")
            if (st.teacherEvaluations.values.any { it.teacherId == user.id && it.studentId == student.id && it.type == "MONTHLY" && it.periodKey == periodKey && it.status == "ACTIVE" }) {
                conflict("DUPLICATE_MONTHLY_EVALUATION", "该学生 $periodKey 的月度评价已存在，请修订原评价")
            }
        }
        val e = TeacherEvaluation(newId("tse"), user.id, student.id, type, if (type == "MONTHLY") periodKey else null, dimensions(), s("comment").ifEmpty { null }, 1)
        st.teacherEvaluations[e.id] = e
        msg("评价已保存", obj("id" to e.id, "revisionNo" to e.revisionNo, "status" to e.status))
    }

    route("PATCH", "/v1/teacher/student-evaluations/{id}") {
        val user = teacher()
        val old = st.teacherEvaluations[p("id")]?.takeIf { it.teacherId == user.id } ?: notFound("评价不存在")
        if (old.status != "ACTIVE") conflict("EVALUATION_SUPERSEDED", "该评价已有新的修订，请刷新后重试")
        old.status = "SUPERSEDED"
        val e = TeacherEvaluation(newId("tse"), user.id, old.studentId, old.type, old.periodKey, dimensions(), s("comment").ifEmpty { old.comment }, old.revisionNo + 1)
        st.teacherEvaluations[e.id] = e
        msg("评价已修订", obj("id" to e.id, "revisionNo" to e.revisionNo, "status" to e.status))
    }

    route("GET", "/v1/teacher/ranking") {
        val user = teacher()
        val ranking = teacherRanking(st)
        val index = ranking.indexOfFirst { it.first.id == user.id }
        val entries = ranking.mapIndexed { i, (t, score, count) ->
            obj("rank" to i + 1, "displayName" to t.displayName, "score" to score, "validCount" to count, "isMe" to (t.id == user.id))
        }
        if (index < 0) obj("available" to false, "validCount" to 0, "reason" to "NOT_ENOUGH_EVALUATIONS", "entries" to entries)
        else obj("available" to true, "rank" to index + 1, "score" to ranking[index].second, "validCount" to ranking[index].third,
            "snapshotKey" to "TEACHER-${java.time.LocalDate.now()}", "entries" to entries)
    }
}
