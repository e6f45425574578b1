/*
 * Holds the server's data in memory: plain entity classes, plus a State object of maps and lists
 * that is filled once from seed.json, with helpers for times, ids, roles and lookups. The seed is
 * read from the working folder, then its parent, then the classpath. fill builds colleges, classes
 * and users before the later sections, because temporary grants and announcements look users up by
 * id, and announcement recipients depend on users' classes and colleges. Seed times written as
 * "@days" are taken relative to today when the seed is loaded, so the seeded dates move with the
 * clock.
 */
package stubs

import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONObject

// ---- time ------------------------------------------------------------------------------------------------------

private val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

fun now(): LocalDateTime = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)
fun LocalDateTime.iso(): String = format(ISO)
fun stamp(): String = now().iso()

/** Parses the ISO forms the app sends ("2026-12-16T08:00", with seconds, offset or Z, or a bare date). */
fun parseTime(text: String): LocalDateTime? {
    val t = text.trim().replace(' ', 'T')
    if (t.isEmpty()) return null
    return runCatching { LocalDateTime.parse(t) }.getOrNull()
        ?: runCatching { java.time.OffsetDateTime.parse(t).atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime() }.getOrNull()
        ?: runCatching { LocalDate.parse(t).atStartOfDay() }.getOrNull()
}

/** Seed times: "@<days>T<HH:mm>" is relative to today; anything else is taken as written. */
fun seedTime(text: String): String {
    if (!text.startsWith("@")) return text
    val days = text.substring(1).substringBefore('T').toLong()
    val time = LocalTime.parse(text.substringAfter('T'))
    return LocalDate.now().plusDays(days).atTime(time).iso()
}

fun newId(prefix: String): String = "$prefix-${UUID.randomUUID().toString().substring(0, 8)}"
fun newToken(): String = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

// ---- roles -----------------------------------------------------------------------------------------------------

val ADMIN_ROLES = setOf("PLATFORM_ADMIN", "SUPER_ADMIN", "SCHOOL_ADMIN", "COLLEGE_ADMIN", "TEMP_SCHOOL_ADMIN", "TEMP_COLLEGE_ADMIN")
/** The top admin role, spelt two ways: the app treats SUPER_ADMIN as PLATFORM_ADMIN. */
val TOP_ADMINS = setOf("PLATFORM_ADMIN", "SUPER_ADMIN")
val PERMANENT_ADMINS = setOf("PLATFORM_ADMIN", "SUPER_ADMIN", "SCHOOL_ADMIN", "COLLEGE_ADMIN")
val STAFF_ROLES = setOf("TEACHER", "COUNSELOR")
val ROLE_LABELS = mapOf(
    "STUDENT" to "学生", "TEACHER" to "教师", "COUNSELOR" to "辅导员", "PLATFORM_ADMIN" to "平台管理员",
    "SUPER_ADMIN" to "超级管理员", "SCHOOL_ADMIN" to "学校管理员", "COLLEGE_ADMIN" to "学院管理员",
    "TEMP_SCHOOL_ADMIN" to "临时学校管理员", "TEMP_COLLEGE_ADMIN" to "临时学院管理员",
)

// ---- entities --------------------------------------------------------------------------------------------------

class User(
    val id: String, var account: String, var password: String, var displayName: String, var role: String,
    var status: String = "ACTIVE", var email: String? = null, var pendingEmail: String? = null,
    var mustChangePassword: Boolean = false, var collegeId: String? = null, var classId: String? = null,
    var phone: String? = null, val createdAt: String = stamp(), var roleBeforeAdmin: String? = null,
) {
    val identityType: String get() = if (role == "STUDENT") "STUDENT" else "STAFF"
}

class Org(val id: String, val type: String, var code: String, var name: String, var collegeId: String? = null,
          var enrollmentYear: Int? = null, var status: String = "ACTIVE", val createdAt: String = stamp())

class Session(val id: String, val title: String, val number: Int, val startsAt: String, var status: String)
class Course(val id: String, val code: String, val name: String, val term: String, val teacherId: String,
             val classIds: List<String>, val sessions: List<Session>, val createdAt: String = stamp())

class StaffAssignment(val id: String, val staffId: String, val classId: String, val type: String, val assignedAt: String = stamp())
class CounselorScope(val id: String, val counselorId: String, val scopeType: String, val scopeId: String, var status: String = "ACTIVE")

class Opinion(val action: String, val opinion: String?, val fromStatus: String, val toStatus: String, val requestVersion: Int,
              val actorId: String, val createdAt: String = stamp())

class Leave(
    val id: String, val studentId: String, var leaveType: String, var startsAt: String, var endsAt: String,
    var reason: String, var leavesCampus: Boolean, var emergencyContact: String, var status: String = "DRAFT",
    var version: Int = 1, val createdAt: String = stamp(), var submittedAt: String? = null, var approvedAt: String? = null,
    var cancelledAt: String? = null, val opinions: MutableList<Opinion> = mutableListOf(),
)

class Notice(val id: String, val recipientId: String, val title: String, val content: String, val type: String,
             val announcementId: String? = null, val createdAt: String = stamp(), var readAt: String? = null)

class Announcement(
    val id: String, val title: String, val body: String, val type: String, val audience: String, val targetType: String,
    val targetValues: List<String>, val highlightText: String?, val backgroundColor: String?, val accentColor: String?,
    val imageUrls: List<String>, val priority: String, val pinned: Boolean, val forceRead: Boolean, val authorId: String,
    var expiresAt: String, var status: String = "ACTIVE", var cancelledAt: String? = null,
    val recipients: List<String> = emptyList(), val createdAt: String = stamp(),
)

class Category(val id: String, val name: String, val code: String)
class Post(
    val id: String, val authorId: String, var categoryId: String?, var title: String, var content: String,
    val anonymous: Boolean, val imagePaths: List<String>, val createdAt: String = stamp(), var editedAt: String? = null,
    var status: String = "VISIBLE", var pinned: Boolean = false, var featured: Boolean = false, var locked: Boolean = false,
    val likes: MutableSet<String> = linkedSetOf(), val favorites: MutableSet<String> = linkedSetOf(),
)
class Comment(val id: String, val postId: String, val parentId: String?, val authorId: String, val anonymous: Boolean,
              val content: String, val createdAt: String = stamp(), var status: String = "VISIBLE")
class Report(val id: String, val targetType: String, val targetId: String, val reasonCode: String, val reasonDetail: String?,
             val reporterId: String, val createdAt: String = stamp(), var status: String = "PENDING", var handleNote: String? = null)
class Image(val id: String, val ownerId: String, val contentType: String, val bytes: ByteArray)

class Species(val id: String, val code: String, val name: String, val description: String, val rarity: String, val rare: Boolean)
class Interaction(val actionType: String, val intimacyDelta: Int, val createdAt: String = stamp())
class Pet(
    val id: String, val ownerId: String, val speciesId: String, var name: String, var level: Int, var exp: Int,
    var health: Int, var intimacy: Int, var selected: Boolean, val equipped: MutableMap<String, String> = linkedMapOf(),
    val interactions: MutableList<Interaction> = mutableListOf(), var checkedInOn: String? = null,
)
class Item(val id: String, val itemType: String, val slotType: String, val name: String, val rarity: String, val price: Int)
class Owned(val itemId: String, val acquiredAt: String = stamp(), val source: String = "PURCHASE")
class LedgerEntry(val id: String, val userId: String, val amount: Int, val title: String, val balanceAfter: Int, val createdAt: String = stamp())
class TryOn(val id: String, val userId: String, val petId: String, val items: Map<String, String>, val expiresAt: LocalDateTime, var status: String = "OPEN")

class Task(val type: String, val title: String, val coinReward: Int, val expReward: Int, val healthDelta: Int)
class ClassroomRecord(val id: String, val courseId: String, val sessionId: String, val studentId: String, val teacherId: String,
                      var scoreDelta: Int, var reasonCode: String, var note: String?, var status: String = "ACTIVE", var createdAt: String = stamp())
class Period(val id: String, val periodKey: String, val startsAt: String, val deadlineAt: String, var status: String = "DRAFT", val createdAt: String = stamp())
class Evaluation(val periodId: String, val courseId: String, val studentId: String, val scores: Map<String, Int>, val suggestion: String?, val createdAt: String = stamp())
class TeacherEvaluation(val id: String, val teacherId: String, val studentId: String, val type: String, val periodKey: String?,
                        val dimensions: Map<String, Int>, val comment: String?, val revisionNo: Int, var status: String = "ACTIVE",
                        val createdAt: String = stamp())
class Season(
    val id: String, val seasonKey: String, val name: String, val semesterCode: String, var status: String,
    val placementStartsAt: String, val activeStartsAt: String, val lockingStartsAt: String, val settlementStartsAt: String,
    val publicReviewEndsAt: String, var writeFrozen: Boolean = false, var publishedAt: String? = null, var updatedAt: String = stamp(),
    val points: MutableMap<String, Int> = linkedMapOf(), val ruleVersion: Int = 1,
)
class RankEvent(val id: String, val seasonId: String, val userId: String, val eventType: String, val businessType: String,
                val appliedPoints: Int, val effectiveAt: String, val status: String = "APPLIED")
class Experience(val id: String, val userId: String, var fields: JSONObject, var status: String)
class TempGrant(val id: String, val targetUserId: String, val baseRole: String, val grantedRole: String, val label: String,
                val scopes: List<String>, val tags: List<String>, val startsAt: String, var expiresAt: LocalDateTime, var status: String = "ACTIVE")
class TempLog(val id: String, val action: String, val targetId: String, val operatorName: String, val createdAt: String = stamp())
class Audit(val id: String, val source: String, val action: String, val outcome: String?, val actorName: String, val actorRole: String,
            val targetType: String?, val targetId: String?, val detail: String?, val createdAt: String = stamp())
class Code(val userId: String, val purpose: String, val code: String, val linkToken: String, val email: String,
           val expiresAt: LocalDateTime = now().plusMinutes(15), var used: Boolean = false)

// ---- state -----------------------------------------------------------------------------------------------------

/** All server data, built from stubs/seed.json by [load]. Accessed only while holding ReplacementServer.lock. */
class State {
    lateinit var school: Org
    val users = linkedMapOf<String, User>()
    val tokens = hashMapOf<String, String>()
    val colleges = linkedMapOf<String, Org>()
    val classes = linkedMapOf<String, Org>()
    val schools get() = listOf(school)
    val courses = linkedMapOf<String, Course>()
    val staff = mutableListOf<StaffAssignment>()
    val counselorScopes = mutableListOf<CounselorScope>()
    val leaves = linkedMapOf<String, Leave>()
    val idempotent = hashMapOf<String, Any>()
    val notices = mutableListOf<Notice>()
    val announcements = linkedMapOf<String, Announcement>()
    val categories = linkedMapOf<String, Category>()
    val posts = linkedMapOf<String, Post>()
    val comments = linkedMapOf<String, Comment>()
    val reports = linkedMapOf<String, Report>()
    val images = hashMapOf<String, Image>()
    val species = linkedMapOf<String, Species>()
    val pets = linkedMapOf<String, Pet>()
    val items = linkedMapOf<String, Item>()
    val owned = hashMapOf<String, MutableList<Owned>>()
    val balances = hashMapOf<String, Int>()
    val ledger = mutableListOf<LedgerEntry>()
    val tryOns = hashMapOf<String, TryOn>()
    val appearanceEntries = linkedMapOf<String, String>() // userId -> entryId
    val appearanceVotes = mutableListOf<Triple<String, String, String>>() // voterId, entryId, day
    val exposures = hashMapOf<String, Int>()
    val tasks = mutableListOf<Task>()
    val taskDone = hashMapOf<Pair<String, String>, String>() // (userId, type) -> completedAt (today only counts)
    val records = mutableListOf<ClassroomRecord>()
    var template = JSONObject()
    val periods = linkedMapOf<String, Period>()
    val evaluations = mutableListOf<Evaluation>()
    val teacherEvaluations = linkedMapOf<String, TeacherEvaluation>()
    var tierRules = listOf<JSONObject>()
    val seasons = linkedMapOf<String, Season>()
    val rankEvents = mutableListOf<RankEvent>()
    val profiles = hashMapOf<String, JSONObject>()
    val positions = linkedMapOf<String, Experience>()
    val competitions = linkedMapOf<String, Experience>()
    val grants = linkedMapOf<String, TempGrant>()
    val tempLogs = mutableListOf<TempLog>()
    val audits = mutableListOf<Audit>()
    val codes = mutableListOf<Code>()
    val outbox = mutableListOf<Mail>()

    fun userByToken(token: String?): User? {
        val user = users[tokens[token ?: return null] ?: return null] ?: return null
        return user.takeIf { it.status == "ACTIVE" || it.status == "DELETION_PENDING" }
    }

    fun user(id: String): User = users[id] ?: notFound("成员不存在")
    fun findAccount(identifier: String): User? =
        users.values.firstOrNull { it.account.equals(identifier, true) || (it.email != null && it.email.equals(identifier, true)) }

    fun className(user: User) = user.classId?.let { classes[it]?.name }
    fun collegeName(id: String?) = id?.let { colleges[it]?.name }
    fun activePet(userId: String): Pet? = pets.values.filter { it.ownerId == userId }.let { list -> list.firstOrNull { it.selected } ?: list.firstOrNull() }
    fun balance(userId: String) = balances[userId] ?: 0

    /** Changes a wallet and writes the ledger entry; refuses to go below zero. */
    fun addCoins(userId: String, amount: Int, title: String) {
        val next = balance(userId) + amount
        if (next < 0) conflict("INSUFFICIENT_BALANCE", "金币余额不足，当前余额 ${balance(userId)}")
        balances[userId] = next
        ledger += LedgerEntry(newId("led"), userId, amount, title, next)
    }

    fun audit(actor: User, source: String, action: String, targetType: String?, targetId: String?, detail: String?, outcome: String = "SUCCESS") {
        audits += Audit(newId("aud"), source, action, outcome, actor.displayName, actor.role, targetType, targetId, detail)
    }

    /** Students of a class list, in seed order. */
    fun studentsOf(classIds: Collection<String>) = users.values.filter { it.role == "STUDENT" && it.status == "ACTIVE" && it.classId in classIds }

    fun staffClasses(staffId: String, type: String? = null) =
        staff.filter { it.staffId == staffId && (type == null || it.type == type) }.map { it.classId }.distinct()

    /** Everyone who may approve [student]'s leave: class counsellors (staff or scope) and admins over the class. */
    fun reviewersOf(student: User): Set<String> = users.values.filter { canReview(it, student) }.map { it.id }.toSet()

    fun canReview(reviewer: User, student: User): Boolean = when (reviewer.role) {
        "PLATFORM_ADMIN", "SUPER_ADMIN", "SCHOOL_ADMIN" -> true
        "COLLEGE_ADMIN" -> reviewer.collegeId != null && reviewer.collegeId == student.collegeId
        "COUNSELOR", "TEACHER" -> student.classId != null && (student.classId in staffClasses(reviewer.id, "COUNSELOR") ||
            counselorScopes.any { it.counselorId == reviewer.id && it.status == "ACTIVE" &&
                ((it.scopeType == "CLASS" && it.scopeId == student.classId) || (it.scopeType == "COLLEGE" && it.scopeId == student.collegeId)) })
        else -> false
    } && reviewer.status == "ACTIVE"

    /** Stores a notification and tells its recipient over the realtime socket. */
    fun notify(recipientId: String, title: String, content: String, type: String) {
        val notice = Notice(newId("ntf"), recipientId, title, content, type).also { notices += it }
        Realtime.emit("notification.created", "NOTIFICATION", notice.id, 1, JSONObject().put("notificationType", type).put("title", title), setOf(recipientId))
    }

    /** Expires temporary grants whose time is up (their users get the base role back). */
    fun expireGrants() {
        val t = now()
        grants.values.filter { it.status == "ACTIVE" && it.expiresAt <= t }.forEach { g ->
            g.status = "EXPIRED"
            users[g.targetUserId]?.let { it.role = g.baseRole }
        }
    }

    companion object {
        fun seedText(): String {
            val file = listOf(File("stubs/seed.json"), File("../stubs/seed.json")).firstOrNull { it.isFile }
            return file?.readText() ?: State::class.java.getResourceAsStream("/seed.json")?.reader()?.readText()
                ?: error("stubs/seed.json not found (run from the project root)")
        }

        fun load(text: String = seedText()): State = State().apply { fill(JSONObject(text)) }
    }

    private fun JSONObject.str(key: String): String? = optString(key).ifEmpty { null }
    private fun JSONObject.time(key: String): String = seedTime(getString(key))
    private fun JSONObject.ints(key: String): Map<String, Int> = getJSONObject(key).let { o -> o.keys().asSequence().associateWith { o.getInt(it) } }
    private fun JSONObject.list(key: String): List<JSONObject> = optJSONArray(key).objects()

    private fun fill(seed: JSONObject) {
        val s = seed.getJSONObject("school")
        school = Org(s.getString("id"), "SCHOOL", s.getString("code"), s.getString("name"), createdAt = s.time("createdAt"))
        seed.list("colleges").forEach { colleges[it.getString("id")] = Org(it.getString("id"), "COLLEGE", it.getString("code"), it.getString("name"), createdAt = it.time("createdAt")) }
        seed.list("classes").forEach {
            classes[it.getString("id")] = Org(it.getString("id"), "CLASS", it.getString("code"), it.getString("name"), it.getString("collegeId"),
                it.optInt("enrollmentYear"), createdAt = it.time("createdAt"))
        }
        val password = seed.getString("password")
        seed.list("users").forEach {
            users[it.getString("id")] = User(it.getString("id"), it.getString("account"), password, it.getString("displayName"), it.getString("role"),
                it.optString("status", "ACTIVE"), it.str("email"), null, it.optBoolean("mustChangePassword"), it.str("collegeId"), it.str("classId"),
                it.str("phone"), seedTime(it.optString("createdAt", "@-365T09:00")), it.str("baseRole"))
        }
        seed.list("staffAssignments").forEachIndexed { i, it ->
            staff += StaffAssignment("sa-${i + 1}", it.getString("staffId"), it.getString("classId"), it.getString("type"), seedTime("@-100T09:00"))
        }
        seed.list("temporaryGrants").forEach {
            val target = user(it.getString("targetUserId"))
            grants[it.getString("id")] = TempGrant(it.getString("id"), target.id, target.roleBeforeAdmin ?: "TEACHER", it.getString("grantedRole"),
                it.getString("label"), it.strings("permissionScopes"), it.strings("tags"), seedTime("@-1T09:00"), now().plusHours(it.getLong("hours")))
            target.roleBeforeAdmin = null
        }
        seed.list("courses").forEach { c ->
            val sessions = c.list("sessions").mapIndexed { i, x -> Session(x.getString("id"), x.getString("title"), i + 1, x.time("startsAt"), x.getString("status")) }
            courses[c.getString("id")] = Course(c.getString("id"), c.getString("code"), c.getString("name"), c.getString("term"), c.getString("teacherId"), c.strings("classIds"), sessions)
        }
        seed.list("classroomRecords").forEachIndexed { i, r ->
            val course = courses.getValue(r.getString("courseId"))
            records += ClassroomRecord("rec-${i + 1}", course.id, r.getString("sessionId"), r.getString("studentId"), course.teacherId,
                r.getInt("scoreDelta"), r.getString("reasonCode"), r.str("note"), createdAt = r.time("createdAt"))
        }
        template = seed.getJSONObject("evaluationTemplate")
        seed.list("evaluationPeriods").forEach {
            periods[it.getString("id")] = Period(it.getString("id"), it.getString("periodKey"), it.time("startsAt"), it.time("deadlineAt"), it.getString("status"))
        }
        seed.list("evaluations").forEach { evaluations += Evaluation(it.getString("periodId"), it.getString("courseId"), it.getString("studentId"), it.ints("scores"), it.str("suggestion")) }
        tierRules = seed.list("tierRules")
        seed.list("rankSeasons").forEach { x ->
            val status = x.getString("status")
            val season = Season(x.getString("id"), x.getString("seasonKey"), x.getString("name"), x.getString("semesterCode"), status,
                x.time("placementStartsAt"), x.time("activeStartsAt"), x.time("lockingStartsAt"), x.time("settlementStartsAt"), x.time("publicReviewEndsAt"),
                status !in setOf("NOT_STARTED", "PLACEMENT", "ACTIVE"), x.str("publishedAt")?.let(::seedTime))
            season.points += x.ints("points")
            seasons[season.id] = season
        }
        seed.list("rankEvents").forEachIndexed { i, e ->
            rankEvents += RankEvent("rke-${i + 1}", e.getString("seasonId"), e.getString("userId"), e.getString("eventType"), e.getString("businessType"),
                e.getInt("appliedPoints"), e.time("effectiveAt"))
        }
        seed.list("forumCategories").forEach { categories[it.getString("id")] = Category(it.getString("id"), it.getString("name"), it.getString("code")) }
        seed.list("forumPosts").forEach { p ->
            val post = Post(p.getString("id"), p.getString("authorId"), p.str("categoryId"), p.getString("title"), p.getString("content"),
                p.optBoolean("anonymous"), emptyList(), p.time("createdAt"), pinned = p.optBoolean("pinned"))
            post.likes += p.strings("likes"); post.favorites += p.strings("favorites")
            posts[post.id] = post
            p.list("comments").forEach { c ->
                comments[c.getString("id")] = Comment(c.getString("id"), post.id, c.str("parentId"), c.getString("authorId"), c.optBoolean("anonymous"),
                    c.getString("content"), c.time("createdAt"))
            }
        }
        seed.list("forumReports").forEach { r ->
            reports[r.getString("id")] = Report(r.getString("id"), r.getString("targetType"), r.getString("targetId"), r.getString("reasonCode"),
                r.str("reasonDetail"), r.getString("reporterId"), r.time("createdAt"))
        }
        seed.list("petSpecies").forEach {
            species[it.getString("id")] = Species(it.getString("id"), it.getString("code"), it.getString("name"), it.getString("description"), it.getString("rarity"), it.optBoolean("rare"))
        }
        seed.list("pets").forEach { p ->
            val pet = Pet(p.getString("id"), p.getString("ownerId"), p.getString("speciesId"), p.getString("name"), p.getInt("level"), p.getInt("exp"),
                p.getInt("health"), p.getInt("intimacy"), activePet(p.getString("ownerId")) == null)
            p.optJSONObject("equipped")?.let { e -> e.keys().forEach { pet.equipped[it] = e.getString(it) } }
            pets[pet.id] = pet
        }
        seed.list("petItems").forEach {
            items[it.getString("id")] = Item(it.getString("id"), it.getString("itemType"), it.getString("slotType"), it.getString("name"), it.getString("rarity"), it.getInt("price"))
        }
        seed.getJSONObject("ownedItems").let { o -> o.keys().forEach { u -> owned[u] = o.strings(u).map { Owned(it, seedTime("@-30T12:00")) }.toMutableList() } }
        seed.ints("wallets").forEach { (u, amount) -> balances[u] = amount; ledger += LedgerEntry(newId("led"), u, amount, "开学礼包", amount, seedTime("@-30T09:00")) }
        seed.getJSONObject("appearanceEntries").let { o -> o.keys().forEach { appearanceEntries[it] = o.getString(it) } }
        seed.list("dailyTasks").forEach {
            tasks += Task(it.getString("type"), it.getString("title"), it.getInt("coinReward"), it.getInt("expReward"), it.getInt("healthDelta"))
        }
        seed.getJSONObject("studentProfiles").let { o -> o.keys().forEach { profiles[it] = o.getJSONObject(it) } }
        seed.list("positions").forEachIndexed { i, x -> positions["pos-${i + 1}"] = Experience("pos-${i + 1}", x.getString("userId"), x, x.getString("status")) }
        seed.list("competitions").forEachIndexed { i, x -> competitions["cmp-${i + 1}"] = Experience("cmp-${i + 1}", x.getString("userId"), x, x.getString("status")) }
        seed.list("teacherEvaluations").forEachIndexed { i, x ->
            teacherEvaluations["tse-${i + 1}"] = TeacherEvaluation("tse-${i + 1}", x.getString("teacherId"), x.getString("studentId"),
                x.getString("evaluationType"), x.str("periodKey"), x.ints("dimensions"), x.str("comment"), 1, createdAt = x.time("createdAt"))
        }
        seed.list("leaveRequests").forEach { x ->
            val leave = Leave(x.getString("id"), x.getString("studentId"), x.getString("leaveType"), x.time("startsAt"), x.time("endsAt"),
                x.getString("reason"), x.optBoolean("leavesCampus"), x.optString("emergencyContact"), x.getString("status"), 1, x.time("createdAt"))
            x.str("submittedAt")?.let {
                leave.submittedAt = seedTime(it)
                leave.opinions += Opinion("SUBMIT", null, "DRAFT", "PENDING_APPROVAL", leave.version++, leave.studentId, seedTime(it))
            }
            x.str("approvedAt")?.let {
                leave.approvedAt = seedTime(it)
                leave.opinions += Opinion("APPROVE", "同意", "PENDING_APPROVAL", "APPROVED_PENDING_START", leave.version, x.getString("approvedBy"), seedTime(it))
                leave.version += 2 // approved, then moved along by time
            }
            leaves[leave.id] = leave
        }
        seed.list("announcements").forEach { a ->
            val author = user(a.getString("authorId"))
            val target = a.getString("targetType")
            val recipients = audienceOf(author, target, a.strings("targetValues"))
            val ann = Announcement(a.getString("id"), a.getString("title"), a.getString("body"), a.getString("notificationType"), target, target,
                a.strings("targetValues"), a.str("highlightText"), a.str("backgroundColor"), a.str("accentColor"), a.strings("imageUrls"),
                a.optString("priority", "NORMAL"), a.optBoolean("pinned"), a.optBoolean("forceRead"), author.id,
                now().plusHours(a.getLong("hours")).iso(), recipients = recipients, createdAt = a.time("createdAt"))
            announcements[ann.id] = ann
            recipients.forEach { notices += Notice(newId("ntf"), it, ann.title, ann.body, ann.type, ann.id, ann.createdAt) }
        }
        seed.list("notifications").forEach { n ->
            val created = n.time("createdAt")
            notices += Notice(newId("ntf"), n.getString("recipientId"), n.getString("title"), n.getString("content"), n.getString("notificationType"),
                null, created, created.takeIf { n.optBoolean("read") })
        }
    }

    /** Recipients of an announcement by target range, limited to the publisher's college for college-level admins. */
    fun audienceOf(author: User, targetType: String, values: List<String>): List<String> {
        val active = users.values.filter { it.status == "ACTIVE" || it.status == "DELETION_PENDING" }
        val students = active.filter { it.role == "STUDENT" }
        val picked = when (targetType) {
            "ALL_STUDENTS" -> students
            "GRADE" -> students.filter { u -> classes[u.classId]?.enrollmentYear?.toString() in values }
            "CLASS" -> students.filter { u -> classes[u.classId]?.let { it.name in values || it.code in values || it.id in values } == true }
            "STUDENTS" -> students.filter { it.account in values || it.id in values }
            "ADMINS" -> active.filter { it.role in ADMIN_ROLES }
            "ROLES" -> active.filter { it.role in values }
            "ALL", "ALL_USERS" -> active
            else -> badRequest("INVALID_TARGET", "不支持的接收范围：$targetType")
        }
        val scoped = if (author.role in setOf("COLLEGE_ADMIN", "TEMP_COLLEGE_ADMIN")) picked.filter { it.collegeId == author.collegeId || it.role in ADMIN_ROLES } else picked
        return scoped.map { it.id }
    }
}
