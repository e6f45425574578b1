/*
 * Renders the teacher's home screen as four bottom tabs (classroom, students, forum, profile) over
 * a shared top bar, driven by state flows from the operations, auth and forum view models. The
 * workspace state is used in several places: by the course list, by the roster dialog and by the
 * profile tab's ranking and notifications. Opening a session from a course card loads its roster,
 * and the roster dialog stays up while that state holds one; submitting a record goes back through
 * the operations view model. The password dialog and its visibility flag live in the main screen,
 * and the profile card only flips that flag. The internal composables below take view-model or
 * state objects directly and render the students list, class picker, search box and account
 * pieces.
 */
package com.ralvero.app.ui.teacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import com.ralvero.app.data.remote.RemoteClassroomRoster
import com.ralvero.app.data.remote.RemoteClassroomStudent
import com.ralvero.app.data.remote.RemoteTeacherCourse
import com.ralvero.app.data.remote.RemoteTeacherStudent
import com.ralvero.app.ui.shop.ErrorBanner
import com.ralvero.app.ui.shop.LoadingCard
import com.ralvero.app.ui.student.ForumTabContent
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.brandMintFill
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.ui.theme.textTertiary
import com.ralvero.app.viewmodel.AuthViewModel
import com.ralvero.app.viewmodel.ForumViewModel
import com.ralvero.app.viewmodel.OperationsViewModel
import com.ralvero.app.viewmodel.PasswordChangeUiState
import com.ralvero.app.viewmodel.TeacherStudentsUiState
import com.ralvero.app.viewmodel.TeacherStudentsViewModel
import com.ralvero.app.viewmodel.TeacherWorkspaceUiState

/** 课堂表现记录的原因代码与显示名 */
private val classroomReasons = listOf(
    "ACTIVE_ANSWER" to "积极回答",
    "TEAMWORK" to "小组协作",
    "LATE" to "迟到",
    "DISTRACTED" to "课堂分心",
    "OTHER" to "其他"
)

/**
 * Teacher home shell: classroom, students, forum and profile tabs, with the leave and
 * announcement entries in the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeacherMainScreen(
    onPostClick: (String) -> Unit,
    onCreatePost: () -> Unit,
    onNavigateToLeave: () -> Unit,
    onNavigateToAnnouncements: () -> Unit,
    onLogout: () -> Unit,
    operationsViewModel: OperationsViewModel = hiltViewModel(),
    authViewModel: AuthViewModel = hiltViewModel(),
    forumViewModel: ForumViewModel = hiltViewModel()
) {
    val teacherState by operationsViewModel.teacherState.collectAsState()
    val forumState by forumViewModel.listState.collectAsState()
    // Kept as a State object rather than a delegated value, so that TeacherProfileContent and the
    // password card read `.value` themselves and recompose on their own.
    val passwordState = authViewModel.passwordChangeState.collectAsState()
    // Hoisted here and passed to the profile tab as a MutableState: the card there sets it to
    // true, and the dialog drawn above the Scaffold reads it, so the dialog outlives tab switches.
    val showPasswordDialog = remember { mutableStateOf(false) }
    // Saved across configuration changes; the value is an index into `tabs`, so it only ranges
    // over 0 to 3.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    // Runs once when this screen enters composition and again only if it leaves and re-enters; the
    // workspace and forum loads start together.
    LaunchedEffect(Unit) {
        operationsViewModel.loadTeacherWorkspace()
        forumViewModel.loadForum()
    }
    // Long-polls forum events while the screen is shown; each one reloads the list silently.
    LaunchedEffect(Unit) { forumViewModel.observeForumEvents() }
    // Fires on every ON_RESUME, including the first resume after entering, so a fresh open
    // triggers both the full workspace load above and this refresh.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { operationsViewModel.refreshTeacherRealtime() }

    // Dismissing clears the notice; after a successful change the session is gone, so the teacher
    // signs in again.
    PasswordChangeDialog(
        showPasswordDialog.value,
        passwordState.value.error,
        passwordState.value.message,
        passwordState.value.isLoading,
        {
            // Captured before the notice is cleared, so the logout decision uses the outcome as it
            // stood when the dialog was dismissed rather than whatever the clear call leaves
            // behind.
            val completed = passwordState.value.completed
            showPasswordDialog.value = false
            authViewModel.clearPasswordChangeNotice()
            if (completed) onLogout()
        },
        { current, new, confirm -> authViewModel.changePassword(current, new, confirm) }
    )
    // The roster dialog is composed exactly while `teacherState.roster` is non-null;
    // `loadTeacherRoster` from a course card and `closeTeacherRoster` from the dialog are the two
    // calls that drive it here.
    teacherState.roster?.let { roster ->
        RosterDialog(
            roster = roster,
            state = teacherState,
            onSubmit = { studentId, delta, reason, note -> operationsViewModel.submitTeacherClassroomRecord(studentId, delta, reason, note) },
            onClose = { operationsViewModel.closeTeacherRoster() }
        )
    }

    // The list order fixes the tab indices used by `selectedTab` and by the `when` below, which
    // maps 0, 1 and 2 and sends everything else to the profile. Reordering this list means
    // updating both.
    val tabs = listOf(
        "课堂" to Icons.Filled.School,
        "学生" to Icons.Filled.Groups,
        "论坛" to Icons.Filled.Forum,
        "我的" to Icons.Filled.Person
    )
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("教师工作台 · ${tabs[selectedTab].first}") },
                actions = {
                    IconButton(onClick = onNavigateToLeave) { Icon(Icons.Filled.EventAvailable, contentDescription = "今日请假") }
                    IconButton(onClick = onNavigateToAnnouncements) { Icon(Icons.Filled.Campaign, contentDescription = "公告通知") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = brandGreen,
                    titleContentColor = cardWhite,
                    actionIconContentColor = cardWhite
                )
            )
        },
        bottomBar = {
            NavigationBar {
                // Each pair destructures into the label, used both as visible text and as the
                // icon's content description, and the icon.
                tabs.forEachIndexed { index, (label, icon) ->
                    NavigationBarItem(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        icon = { Icon(icon, contentDescription = label) },
                        label = { Text(label) }
                    )
                }
            }
        }
    ) { padding ->
        when (selectedTab) {
            // The callback carries the course id and session id from the tapped row straight into
            // the roster load.
            0 -> TeacherCoursesContent(teacherState, padding, onOpenSession = { courseId, sessionId -> operationsViewModel.loadTeacherRoster(courseId, sessionId) })
            1 -> TeacherStudentsContent(padding)
            2 -> ForumTabContent(
                state = forumState,
                paddingValues = padding,
                onNavigateToPostDetail = onPostClick,
                onNavigateToCreatePost = onCreatePost,
                forumViewModel = forumViewModel
            )
            else -> TeacherProfileContent(
                state = teacherState,
                padding = padding,
                passwordState = passwordState,
                showPasswordDialog = showPasswordDialog,
                onMarkRead = { operationsViewModel.markTeacherNotificationRead(it) },
                onLogout = onLogout
            )
        }
    }
}

/**
 * Classroom tab: each course with its sessions; a session opens its roster.
 */
@Composable
private fun TeacherCoursesContent(
    state: TeacherWorkspaceUiState,
    padding: PaddingValues,
    onOpenSession: (String, String) -> Unit
) {
    // The items are built one `item` call at a time in a fixed order: header, loading card, error,
    // success message, empty state, then courses. Messages therefore always sit above the list.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { HeaderCard("我的课程") }
        // The loading card is added in addition to any already loaded courses rather than instead
        // of them, so a refresh keeps the old list visible below it.
        if (state.isLoading) item { LoadingCard() }
        state.error?.let { item { ErrorBanner(it) } }
        state.message?.let { item { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) } }
        // The empty state is gated on not loading, so a first load with no courses yet shows only
        // the loading card, not both.
        if (!state.isLoading && state.courses.isEmpty()) item { EmptyState("暂无授课课程", "课程由教务分配后会显示在这里。") }
        state.courses.forEach { course -> item { CourseCard(course, onOpenSession) } }
    }
}

@Composable
private fun CourseCard(course: RemoteTeacherCourse, onOpenSession: (String, String) -> Unit) {
    // The whole card is a layout; only the session rows inside it react to taps.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(course.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            // The line joins code, term and student count. A course with code C1, term T and 30
            // students reads "C1 · T · 30 名学生".
            Text("${course.code} · ${course.term} · ${course.studentCount} 名学生", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            if (course.sessions.isEmpty()) Text("暂无课次", color = textTertiary, style = MaterialTheme.typography.labelSmall)
            course.sessions.forEach { session ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onOpenSession(course.id, session.id) }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("第 ${session.sessionNumber} 次 · ${session.title}", style = MaterialTheme.typography.bodyMedium)
                        // `take(16)` keeps at most 16 characters; for a yyyy-MM-ddTHH:mm:ss
                        // timestamp that cuts it at the minute, and shorter strings are shown
                        // whole.
                        Text("${session.startsAt.take(16)} · ${session.status}", color = textTertiary, style = MaterialTheme.typography.labelSmall)
                    }
                    Text("点名记录", color = brandGreen, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/**
 * The roster of one session: each student's leave status and recorded score; picking a student
 * opens the record form.
 */
@Composable
private fun RosterDialog(
    roster: RemoteClassroomRoster,
    state: TeacherWorkspaceUiState,
    onSubmit: (String, Int, String, String) -> Unit,
    onClose: () -> Unit
) {
    // Keyed on the session id, so opening a different session's roster starts back at the student
    // list, with no student selected.
    var target by remember(roster.sessionId) { mutableStateOf<RemoteClassroomStudent?>(null) }
    // These form fields are keyed on `target`: picking a student, or returning to the list, resets
    // them to +1, the first reason code and an empty note.
    var scoreDelta by remember(target) { mutableIntStateOf(1) }
    var reasonCode by remember(target) { mutableStateOf(classroomReasons.first().first) }
    var note by remember(target) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("${roster.courseName} · ${roster.sessionTitle}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Message and error come from the same workspace state as the classroom tab, so
                // the outcome of a submit shows here above the list once the state updates.
                state.message?.let { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) }
                state.error?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }
                // Copied to a local val because `target` is a delegated var and cannot be
                // smart-cast; `student` drives the choice between list mode and form mode.
                val student = target
                if (student == null) {
                    if (roster.students.isEmpty()) Text("名单为空", color = textTertiary)
                    roster.students.forEach { item ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { target = item }.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(item.displayName, fontWeight = FontWeight.SemiBold)
                                Text(
                                    "${item.className ?: "-"} · ${if (item.leaveStatus == "NONE") "无请假" else studentLeaveStatusLocalLabel(item.leaveStatus)}",
                                    color = textSecondary,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            Text(
                                item.record?.let { (if (it.scoreDelta > 0) "+" else "") + "${it.scoreDelta} · ${classroomReasonLabel(it.reasonCode)}" } ?: "未记录",
                                color = if (item.record == null) textTertiary else brandGreen,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                } else {
                    Text("记录 ${student.displayName} 的课堂表现", fontWeight = FontWeight.Bold)
                    // A horizontal lazy row nested in the vertically scrolling column. The
                    // selected chip is the one whose code equals `reasonCode`.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        classroomReasons.forEach { (code, label) ->
                            item { FilterChip(selected = reasonCode == code, onClick = { reasonCode = code }, label = { Text(label) }) }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("分值", modifier = Modifier.weight(1f))
                        // Steps are clamped to the range -5 to +5; pressing minus at -5 leaves it
                        // at -5. The value can pass through 0, but submission is disabled there.
                        TextButton(onClick = { scoreDelta = (scoreDelta - 1).coerceAtLeast(-5) }) { Text("－") }
                        // Zero prints as "0" with no sign, which also signals that the submit
                        // button is off.
                        Text(if (scoreDelta > 0) "+$scoreDelta" else "$scoreDelta", fontWeight = FontWeight.Bold)
                        TextButton(onClick = { scoreDelta = (scoreDelta + 1).coerceAtMost(5) }) { Text("＋") }
                    }
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it.take(200) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("备注（选填）") }
                    )
                }
            }
        },
        confirmButton = {
            val student = target
            if (student != null) {
                // After `onSubmit`, `target` is reset right away, so the dialog returns to the
                // list without waiting for the result. The button stays disabled while the
                // workspace is loading or the delta is 0.
                Button(
                    onClick = {
                        onSubmit(student.id, scoreDelta, reasonCode, note.trim())
                        target = null
                    },
                    enabled = !state.isLoading && scoreDelta != 0
                ) { Text("提交记录") }
            }
        },
        dismissButton = {
            TextButton(onClick = { if (target != null) target = null else onClose() }) { Text(if (target != null) "返回名单" else "关闭") }
        }
    )
}

/**
 * Unknown reason codes are shown as the raw code; for example, "LATE" gives "迟到" and "XYZ" gives
 * "XYZ".
 */
private fun classroomReasonLabel(code: String): String = classroomReasons.firstOrNull { it.first == code }?.second ?: code

/**
 * Profile tab: own ranking, notifications (with mark read), password and logout.
 */
@Composable
private fun TeacherProfileContent(
    state: TeacherWorkspaceUiState,
    padding: PaddingValues,
    passwordState: State<PasswordChangeUiState>,
    showPasswordDialog: MutableState<Boolean>,
    onMarkRead: (String) -> Unit,
    onLogout: () -> Unit
) {
    // Items run in this order: header, ranking summary, ranking rows, notification summary,
    // notification cards, password card, logout.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { HeaderCard("个人中心") }
        // `RankingTaskItem(state)` yields a function, which is invoked here with this item's
        // LazyItemScope as its argument.
        item { RankingTaskItem(state)(this) }
        // Ranking rows are added only when the ranking is present and has at least one entry;
        // otherwise only the summary item shows.
        state.ranking?.entries?.takeIf { it.isNotEmpty() }?.let { entries ->
            entries.forEach { entry ->
                item {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("#${entry.rank}", fontWeight = FontWeight.Bold, color = brandGreen, modifier = Modifier.width(44.dp))
                        Text(
                            if (entry.isMe) "${entry.displayName}（我）" else entry.displayName,
                            fontWeight = if (entry.isMe) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.weight(1f)
                        )
                        // `Locale.US` keeps the decimal point a dot on every device locale. A
                        // score of 92.46 with 12 valid records reads "92.5 分 · 12 条".
                        Text("${String.format(java.util.Locale.US, "%.1f", entry.score)} 分 · ${entry.validCount} 条", color = textSecondary, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        item { NotificationTaskItem(state)(this) }
        // A null `readAt` marks a notification as unread. It then gets a bold title and a
        // mark-read button; read ones show a plain "已读" label.
        state.notifications.forEach { notification ->
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = cardWhite),
                    border = CardDefaults.outlinedCardBorder()
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                notification.title,
                                fontWeight = if (notification.readAt == null) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier.weight(1f)
                            )
                            if (notification.readAt == null) {
                                // Passes the notification id and nothing else; the card changes
                                // only once the workspace state reports `readAt`.
                                TextButton(onClick = { onMarkRead(notification.id) }) { Text("标为已读") }
                            } else {
                                Text("已读", color = textTertiary, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        Text(notification.content, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                        Text(notification.createdAt.take(16), color = textTertiary, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        // The same `passwordState` and visibility flag that the main screen's dialog uses, so the
        // button there opens that dialog.
        item { PasswordCardItem(passwordState, showPasswordDialog)(this) }
        item {
            // Calls `onLogout` directly, with no confirmation step.
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("退出登录", color = errorRed) }
        }
    }
}

/**
 * Password change for the teacher and student profiles: current, new and confirmed password, with
 * the last error (warning) and notice (detail) above them. Hidden, it drops what was typed.
 */
@Composable
internal fun PasswordChangeDialog(
    show: Boolean,
    warning: String?,
    detail: String?,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, String, String) -> Unit
) {
    // The `remember` calls come after this return, so they leave composition whenever the dialog
    // is hidden; that is why reopening starts with empty fields.
    if (!show) return
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // While a change is in flight, outside taps, back and the cancel button all do nothing, so the
    // dialog cannot vanish mid-request.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        title = { Text("修改密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                // Null or blank warnings and details are skipped. When both are set, the error is
                // shown above the notice.
                warning?.takeIf { it.isNotBlank() }?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }
                detail?.takeIf { it.isNotBlank() }?.let { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) }
                OutlinedTextField(currentPassword, { currentPassword = it }, label = { Text("当前密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                // No length or match check happens here; all three raw values go to `onSubmit`
                // unchanged.
                OutlinedTextField(newPassword, { newPassword = it }, label = { Text("新密码，至少 6 位") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(confirmPassword, { confirmPassword = it }, label = { Text("确认新密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            Button(enabled = !isLoading, onClick = { onSubmit(currentPassword, newPassword, confirmPassword) }) { Text(if (isLoading) "保存中…" else "保存") }
        },
        dismissButton = { OutlinedButton(enabled = !isLoading, onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * A small summary card: title, one body line and a badge chip.
 */
@Composable
internal fun TeacherTaskCard(title: String, body: String, badge: String) {
    // Title and body fill the space left of the badge chip. The chip's click handler does nothing.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Text(body, color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            AssistChip(onClick = {}, label = { Text(badge) })
        }
    }
}

/**
 * Password card body: the last notice or error, and the button that opens the dialog.
 */
@Composable
internal fun ColumnScope.PasswordCardContent(
    passwordState: State<PasswordChangeUiState>,
    showPasswordDialog: MutableState<Boolean>
) {
    // The notice and the error can both show at once. The button is disabled while a change is
    // loading, and it only sets the shared visibility flag.
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("账号安全", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        passwordState.value.message?.let { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) }
        passwordState.value.error?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }
        OutlinedButton(onClick = { showPasswordDialog.value = true }, enabled = !passwordState.value.isLoading) { Text("修改密码") }
    }
}

@Composable
internal fun HeaderCard(title: String) {
    // Just a bold large title, with no card or container around it.
    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
}

@Composable
internal fun EmptyState(title: String, subtitle: String) {
    // Centered two-line message padded 24dp on every side, used for empty lists such as the course
    // list.
    Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The classes the teacher is assigned to; choosing one loads its students.
 */
@Composable
internal fun ClassSelector(state: TeacherStudentsUiState, viewModel: TeacherStudentsViewModel) {
    // One chip per assigned class; the selected one is the chip whose class id equals
    // `selectedClassId`.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        state.classes.forEach { assigned ->
            item {
                // Selecting a class passes along the current search text, so the active filter
                // carries over to the new class's student load.
                FilterChip(
                    selected = state.selectedClassId == assigned.classId,
                    onClick = { viewModel.selectClass(assigned.classId, state.search) },
                    label = { Text(assigned.className) }
                )
            }
        }
    }
}

/**
 * Search by name or student number inside the selected class.
 */
@Composable
internal fun SearchBox(value: String, onValueChange: (String) -> Unit, viewModel: TeacherStudentsViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = value,
            onValueChange = { onValueChange(it.take(40)) },
            modifier = Modifier.weight(1f),
            placeholder = { Text("搜索姓名或学号") },
            singleLine = true
        )
        // Typing alone does not reload; only this button loads students, with the text trimmed of
        // surrounding spaces.
        TextButton(onClick = { viewModel.loadStudents(search = value.trim()) }) { Text("搜索") }
    }
}

@Composable
internal fun SelectedClassSection(state: TeacherStudentsUiState) {
    // Renders nothing if no class is selected or the selected id matches none of the assigned
    // classes.
    val selected = state.classes.firstOrNull { it.classId == state.selectedClassId } ?: return
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = brandMintFill)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("${selected.className}（${selected.classCode}）", fontWeight = FontWeight.Bold)
            // The count comes from `state.total`, not from the size of any loaded list. A null
            // college name shows "未设置学院".
            Text("${selected.collegeName ?: "未设置学院"} · 共 ${state.total} 名学生", color = textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun StudentItem(viewModel: TeacherStudentsViewModel, student: RemoteTeacherStudent) {
    // Tapping anywhere on the card opens that student's detail by student id through the view
    // model.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { viewModel.openStudentDetail(student.studentId) },
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to the student number when the display name is null, so the title is
                // never empty.
                Text(student.displayName ?: student.studentNumber, fontWeight = FontWeight.SemiBold)
                Text("${student.studentNumber} · ${student.className ?: "-"}", color = textSecondary, style = MaterialTheme.typography.labelSmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Both a blank status and "NONE" show "无请假"; every other value goes through
                // `studentLeaveStatusLocalLabel`.
                Text(student.leaveStatus.takeIf { it.isNotBlank() && it != "NONE" }?.let(::studentLeaveStatusLocalLabel) ?: "无请假", color = brandGreen, style = MaterialTheme.typography.labelMedium)
                // The phone line appears only when the last four digits are present.
                student.phoneLast4?.let { Text("尾号 $it", color = textTertiary, style = MaterialTheme.typography.labelSmall) }
            }
        }
    }
}
