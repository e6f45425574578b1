/*
 * Builds the administrator workbench: a vertical rail of twenty entries on the left, the body of
 * the selected page beside it, and confirmation dialogs drawn over both. AdminMainScreen collects
 * state from three view models and starts their loads from effects keyed on the signed-in user id,
 * the selected page and the resume event. It hands that state and two dialog state holders to
 * AdminPageContent, so whatever writes a holder opens the matching dialog here. On confirm, the
 * dialog calls the matching OperationsViewModel method. The other composables draw page bodies and
 * shared pieces, such as catalog lists, user search and creation, password change, temporary
 * administrators, the admin forum, the top bar and the rail item.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.PlayLesson
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SupervisorAccount
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.compose.runtime.saveable.rememberSaveable
import com.ralvero.app.data.remote.RemoteAdminUser
import com.ralvero.app.viewmodel.AuthViewModel
import com.ralvero.app.viewmodel.ForumViewModel
import com.ralvero.app.viewmodel.OperationsViewModel
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import com.ralvero.app.data.remote.RemoteAdminCatalogItem
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.ralvero.app.data.remote.RemoteTemporaryAdminGrant
import com.ralvero.app.ui.theme.textSecondary
import androidx.compose.material3.FilledTonalButton
import com.ralvero.app.ui.student.RemoteForumMiniCard
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textTertiary
import com.ralvero.app.viewmodel.ForumListUiState

// Admin workbench: a navigation rail of management pages, plus the user review
// and forum moderation confirmation dialogs.
@Composable
fun AdminMainScreen(
    onPostClick: (String) -> Unit,
    onCreatePost: () -> Unit,
    onLogout: () -> Unit,
    authViewModel: AuthViewModel = hiltViewModel(),
    operationsViewModel: OperationsViewModel = hiltViewModel(),
    forumViewModel: ForumViewModel = hiltViewModel()
) {
    // The selected rail index. rememberSaveable keeps it across configuration changes and activity
    // recreation.
    var page by rememberSaveable { mutableIntStateOf(0) }
    // Each collectAsState call recomposes the screen whenever its flow emits. The effects below
    // therefore see a new currentUserId as soon as checkAutoLogin or sign-in updates it.
    val currentUserId by authViewModel.currentUserId.collectAsState()
    val currentUserRole by authViewModel.currentUserRole.collectAsState()
    val adminState by operationsViewModel.adminState.collectAsState()
    val listState by forumViewModel.listState.collectAsState()
    val passwordState by authViewModel.passwordChangeState.collectAsState()
    // Both pending-dialog holders use plain remember, so an open dialog is lost on recreation. The
    // holder objects themselves, not just their values, go to AdminPageContent so that code can
    // set them. The by-delegates here read and clear them.
    val pendingUserReviewState = remember { mutableStateOf<Pair<RemoteAdminUser, String>?>(null) }
    var pendingUserReview by pendingUserReviewState
    val pendingForumActionState = remember { mutableStateOf<ForumModerationAction?>(null) }
    var pendingForumAction by pendingForumActionState

    // Rail entries as label-icon pairs, indexed 0 to 19. The literal indexes in this function (8
    // for forum review, 14 for the campus forum, 19 for logout) depend on this order. Inserting or
    // moving an entry must update them.
    val items = listOf(
        "首页" to Icons.Filled.Home,
        "用户管理" to Icons.Filled.People,
        "学校管理" to Icons.Filled.AccountBalance,
        "学院管理" to Icons.Filled.Apartment,
        "课程管理" to Icons.Filled.School,
        "班级管理" to Icons.Filled.Groups,
        "班级授权" to Icons.Filled.PlayLesson,
        "活动审核" to Icons.Filled.Event,
        "论坛审核" to Icons.Filled.RateReview,
        "管理员管理" to Icons.Filled.AdminPanelSettings,
        "临时管理员" to Icons.Filled.Timer,
        "公告管理" to Icons.Filled.Campaign,
        "宠物资产" to Icons.Filled.Pets,
        "操作日志" to Icons.Filled.History,
        "校园论坛" to Icons.Filled.Forum,
        "系统设置" to Icons.Filled.Settings,
        "评教管理" to Icons.Filled.FactCheck,
        "赛季段位" to Icons.Filled.EmojiEvents,
        "辅导员管理" to Icons.Filled.SupervisorAccount,
        "退出登录" to Icons.Filled.Logout
    )

    // Keyed on Unit, so it runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        authViewModel.checkAutoLogin()
    }
    // Restarts whenever the id changes. For example, an id of 0 on the first frame skips the load,
    // and when sign-in sets it to 42 the block runs again and loads the workspace. A drop back to
    // 0 loads nothing.
    LaunchedEffect(currentUserId) {
        if (currentUserId > 0L) operationsViewModel.loadAdminWorkspace()
    }
    // Kept as a separate effect so the forum bootstrap does not wait for loadAdminWorkspace to
    // finish.
    LaunchedEffect(currentUserId) {
        if (currentUserId > 0L) forumViewModel.loadForum()
    }
    // Fires on every ON_RESUME of the lifecycle owner, for example when coming back from the
    // background. It refreshes only the real-time part of the workspace, and only while an id is
    // known.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (currentUserId > 0L) operationsViewModel.refreshAdminRealtime()
    }
    // Page 14 is "校园论坛". The board reloads on entering that page with its current search,
    // category and sort; a category chip on the page reloads through loadForum itself.
    LaunchedEffect(page) {
        // Keyed only on page, so a saved page of 14 reloads the board on first composition if an
        // id is already known. A later sign-in does not re-run this effect; the id-keyed forum
        // effect above covers that case.
        if (page == 14 && currentUserId > 0L) {
            forumViewModel.loadForum()
        }
    }
    // Page 8 is "论坛审核"; the report queue (admin state) reloads every time that page is
    // selected, not only the first time.
    LaunchedEffect(page) {
        // Uses the same real-time refresh as the resume effect rather than a full
        // loadAdminWorkspace.
        if (page == 8 && currentUserId > 0L) {
            operationsViewModel.refreshAdminRealtime()
        }
    }
    // Destructures the pending pair into the user row and its permission text. The dialog exists
    // only while the pair is non-null, so every path that closes it sets the holder back to null.
    pendingUserReview?.let { (item, permission) ->
        AlertDialog(
            onDismissRequest = { pendingUserReview = null },
            confirmButton = {
                TextButton(onClick = { operationsViewModel.reviewUser(item.id, "APPROVE"); pendingUserReview = null }) {
                    // The approval is sent with the fixed action APPROVE, and the holder is
                    // cleared in the same click. The dialog therefore closes without waiting for
                    // the request.
                    Text("同意并授权")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingUserReview = null }) {
                    Text("取消")
                }
            },
            title = { Text("入学审核") },
            text = {
                Column {
                    // The identity number goes through maskIdentity before display; the display
                    // name is shown as is.
                    Text("账号：${item.displayName}（${maskIdentity(item.identityNumber)}）")
                    Spacer(modifier = Modifier.size(12.dp))
                    // The permission text is display-only: reviewUser receives only the user id
                    // and the action, never this string.
                    Text("管理权限：$permission")
                }
            }
        )
    }
    // The action's kind selects the view-model call, and its action, reason and description fill
    // the request and the prompt. The when has no else branch, so a kind outside the four handled
    // strings turns the confirm button into a plain close.
    pendingForumAction?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingForumAction = null },
            confirmButton = {
                TextButton(onClick = {
                    // Dispatched on the kind the row set; the dialog closes right after the call
                    // without waiting for a result.
                    when (action.kind) {
                        "TRACE" -> operationsViewModel.revealAnonymousAuthor(action.targetId)
                        "REPORT" -> operationsViewModel.handleForumReport(action.targetId, action.action, action.reason)
                        "POST" -> operationsViewModel.moderateForumPost(action.targetId, action.action, action.reason)
                        "COMMENT" -> operationsViewModel.moderateForumComment(action.targetId, action.action, action.reason)
                    }
                    pendingForumAction = null
                }) {
                    // A DELETE action relabels the confirm button and lengthens the prompt; any
                    // other action value gets the generic label.
                    Text(if (action.action == "DELETE") "删除" else "确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingForumAction = null }) { Text("取消") }
            },
            title = { Text("确认操作") },
            text = {
                Text(
                    if (action.action == "DELETE") {
                        "确认${action.description}吗？删除后将从当前列表和公开内容中移除。"
                    } else {
                        "确认${action.description}吗？"
                    }
                )
            }
        )
    }

    // The top bar stays fixed; the padding the Scaffold passes to content keeps the body below it.
    Scaffold(
        topBar = {
            PageTopBar(
                title = "管理员",
                subtitle = "统一管理身份认证、任务总控与内容审核"
            )
        },
        content = { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                // Until a user id is known, only a placeholder is shown and the rail and pages are
                // skipped; page keeps its value across this. A completed password change keeps the
                // settings page until its dialog is dismissed, which returns to login.
                if (currentUserId <= 0L && !passwordState.completed) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("登录后进入管理员工作台")
                    }
                    // Returning from the Column lambda ends its content here, so the rail and the
                    // page are not composed while the condition holds.
                    return@Column
                }

                // The rail has a fixed width of 100 dp, and the page column takes the remaining
                // width through weight(1f).
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    // The rail is lazy, so its twenty entries scroll within the available height.
                    LazyColumn(
                        modifier = Modifier.width(100.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // itemsIndexed supplies the position that is compared with page for
                        // highlighting and stored into page on click.
                        itemsIndexed(items) { index, item ->
                            NavRailItem(
                                selected = page == index,
                                icon = item.second,
                                title = item.first,
                                onClick = {
                                    when (index) {
                                        // Logout never becomes the selected page. Index 19 calls
                                        // onLogout and leaves page unchanged, so the highlight
                                        // stays on the previous entry.
                                        19 -> onLogout()
                                        else -> page = index
                                    }
                                }
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    // The whole page body is a single lazy item. This LazyColumn gives the body
                    // vertical scrolling, and the body is composed and scrolled as one block.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    ) {
                        item {
                            // Besides the state and view models, this receives both dialog holders
                            // and the screen's navigation callbacks. The rail index is the only
                            // page selector passed.
                            AdminPageContent(
                                page = page,
                                adminState = adminState,
                                currentUserRole = currentUserRole,
                                listState = listState,
                                authViewModel = authViewModel,
                                operationsViewModel = operationsViewModel,
                                forumViewModel = forumViewModel,
                                onNavigateToPostDetail = onPostClick,
                                onNavigateToCreatePost = onCreatePost,
                                onLogout = onLogout,
                                pendingUserReview = pendingUserReviewState,
                                pendingForumAction = pendingForumActionState
                            )
                        }
                    }
                }
            }
        }
    )
}

/**
 * Lists catalog rows in a card with no actions. The empty notice is built from the title: 学校管理
 * gives 暂无学校数据, and a title without the 管理 suffix is used whole.
 */
@Composable
fun CatalogListContent(title: String, description: String, items: List<RemoteAdminCatalogItem>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(),
        shape = MaterialTheme.shapes.large,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(description, color = textSecondary, style = MaterialTheme.typography.bodySmall)
            if (items.isEmpty()) EmptyAdminLine("暂无${title.removeSuffix("管理")}数据")
            items.forEach { item ->
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(item.name, fontWeight = FontWeight.SemiBold)
                    // Code and subtitle share one secondary line joined by a middle dot. For
                    // example, code A01 with subtitle 本科 shows as A01 · 本科.
                    Text("${item.code} · ${item.subtitle}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Holds the user search inputs and builds the role filter allowed to the caller's role, then lets
 * AdminUserSearchCard draw the card body.
 */
@Composable
fun AdminUserSearchContent(
    state: AdminWorkspaceUiState,
    currentRole: String,
    operationsViewModel: OperationsViewModel,
) {
    // Query, role filter and the searched flag use remember, not rememberSaveable, so they reset
    // when this composable leaves composition or the activity is recreated.
    val query = remember { mutableStateOf("") }
    val role = remember { mutableStateOf("") }
    // Results stay hidden until the first search.
    val searched = remember { mutableStateOf(false) }
    // Options are code-label pairs, and the blank code means all roles. SCHOOL_ADMIN is offered
    // only to a PLATFORM_ADMIN caller, so a SCHOOL_ADMIN sees four options and a PLATFORM_ADMIN
    // sees five.
    val roles = buildList {
        add("" to "全部角色")
        add("STUDENT" to "学生")
        add("TEACHER" to "教师")
        add("COLLEGE_ADMIN" to "学院管理员")
        if (currentRole == "PLATFORM_ADMIN") add("SCHOOL_ADMIN" to "学校管理员")
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(),
        shape = MaterialTheme.shapes.large,
    ) {
        // The holders are passed as MutableState, so the card can both read and change the query,
        // role and searched flag.
        AdminUserSearchCard(roles, operationsViewModel, state, query, searched, role)(this)
    }
}

/**
 * Holds the inputs for creating accounts, singly or from batch text, and derives a college id that
 * is handed to the create card.
 */
@Composable
fun AdminUserCreateContent(
    state: AdminWorkspaceUiState,
    currentRole: String,
    operationsViewModel: OperationsViewModel,
) {
    val account = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val role = remember { mutableStateOf("STUDENT") }
    val batchText = remember { mutableStateOf("") }
    // The creatable roles mirror the search list without the blank all-roles entry, so the STUDENT
    // default is always a listed option. SCHOOL_ADMIN again appears only for a PLATFORM_ADMIN.
    val roles = buildList {
        add("STUDENT" to "学生")
        add("TEACHER" to "教师")
        add("COLLEGE_ADMIN" to "学院管理员")
        if (currentRole == "PLATFORM_ADMIN") add("SCHOOL_ADMIN" to "学校管理员")
    }
    // Recomputed from the catalog on every composition, the college id is always the first
    // college's. With no catalog or no colleges it falls back to an empty id, and this composable
    // offers no way to pick another college.
    val colleges = state.catalog?.colleges ?: emptyList()
    val selectedCollegeId = colleges.firstOrNull()?.id ?: ""

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(),
        shape = MaterialTheme.shapes.large,
    ) {
        // Every form holder is passed as MutableState, so the card can edit and clear it; the
        // college id is passed as a plain value.
        AdminUserCreateCard(currentRole, state, selectedCollegeId, operationsViewModel, roles, role, account, displayName, password, batchText)
    }
}

/**
 * Shows the account security card and owns the password dialog's visibility. The change goes
 * through authViewModel.changePassword, and its outcome returns through passwordChangeState.
 */
@Composable
fun AdminSystemSettingsContent(authViewModel: AuthViewModel, onLogout: () -> Unit) {
    var showPasswordDialog by remember { mutableStateOf(false) }
    // Collected here so the open dialog follows loading, error and message updates as they arrive.
    val passwordState by authViewModel.passwordChangeState.collectAsState()

    // Dismissing both hides the dialog and clears the notice. Without the clear, reopening it
    // would show the last message or error again. After a successful change the session is gone,
    // so the admin signs in again.
    PasswordChangeDialog(
        show = showPasswordDialog,
        warning = passwordState.error,
        detail = passwordState.message,
        isLoading = passwordState.isLoading,
        onDismiss = {
            val completed = passwordState.completed
            showPasswordDialog = false; authViewModel.clearPasswordChangeNotice()
            if (completed) onLogout()
        },
        onSubmit = { current, new, confirm -> authViewModel.changePassword(current, new, confirm) },
    )

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(),
        shape = MaterialTheme.shapes.large,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("账号安全", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("定期修改密码可降低账号被盗用的风险。", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            // Only sets the flag that lets PasswordChangeDialog compose. Any earlier notice was
            // already cleared by the previous dismiss.
            Button(onClick = { showPasswordDialog = true }) { Text("修改密码") }
        }
    }
}

// The password-change dialog of the system settings page. The temporary-administrator section
// below holds its form, grant records and operation log.
@Composable
fun PasswordChangeDialog(
    show: Boolean,
    warning: String?,
    detail: String?,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, String, String) -> Unit
) {
    // Returning before the remember calls drops the three field states whenever the dialog is
    // hidden, so each opening starts with empty fields.
    if (!show) return
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // While a request is in flight, outside taps and back presses are ignored and both buttons are
    // disabled. The dialog can close only after loading ends.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        title = { Text("修改密码") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // The view model's error appears first, in the error color, followed by its
                // informational message. Either one is skipped when null or blank.
                if (!warning.isNullOrBlank()) {
                    Text(warning, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                if (!detail.isNullOrBlank()) {
                    Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Each field masks its input and stays single-line; the values live only in this
                // dialog until the save click.
                OutlinedTextField(currentPassword, { currentPassword = it }, label = { Text("当前密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                // The six-character minimum appears only in the label. No length or match check
                // happens here, and the three strings go to onSubmit exactly as typed.
                OutlinedTextField(newPassword, { newPassword = it }, label = { Text("新密码，至少 6 位") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(confirmPassword, { confirmPassword = it }, label = { Text("确认新密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            Button(enabled = !isLoading, onClick = { onSubmit(currentPassword, newPassword, confirmPassword) }) {
                // The spinner sits in the button row beside the label; the button is disabled
                // while it shows, so it only marks progress.
                if (isLoading) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Text("保存")
            }
        },
        dismissButton = { OutlinedButton(enabled = !isLoading, onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * Shows the temporary administrator form, the grant records and recent operation log lines, but
 * only to PLATFORM_ADMIN and SCHOOL_ADMIN callers.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun TemporaryAdminContent(
    state: AdminWorkspaceUiState,
    currentRole: String,
    operationsViewModel: OperationsViewModel
) {
    // The form state is held here and handed to the form column below.
    val query = remember { mutableStateOf("") }
    val selectedUserId = remember { mutableStateOf("") }
    val label = remember { mutableStateOf("校园活动协管") }
    // The duration is held as text with a default of 24 and is passed to the form column without
    // parsing.
    val durationText = remember { mutableStateOf("24") }
    val grantedRole = remember { mutableStateOf("TEMP_COLLEGE_ADMIN") }
    // The form starts with the TEMP_COLLEGE_ADMIN role and only FORUM_MODERATE selected. The
    // selection is a Set, so each code can be present at most once.
    val selectedPermissions = remember { mutableStateOf(setOf("FORUM_MODERATE")) }
    // The code-to-label pairs drive the scope chips of the form.
    val permissionOptions = listOf(
        "FORUM_MODERATE" to "论坛审核",
        "NOTIFICATION_PUBLISH" to "通知发布",
        "STUDENT_PROFILE_REVIEW" to "档案审核",
        "ACTIVITY_MANAGE" to "活动管理",
        "COMPETITION_MANAGE" to "竞赛管理",
        "DATA_ENTRY" to "数据录入"
    )
    // Any other role, including the temporary roles this form grants, sees one explanatory line
    // and nothing else, not even the records.
    val canGrant = currentRole == "PLATFORM_ADMIN" || currentRole == "SCHOOL_ADMIN"
    if (!canGrant) {
        EmptyAdminLine("仅超级管理员和学校管理员可添加或收回临时管理员。")
        return
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF4FC)),
        border = CardDefaults.outlinedCardBorder(false)
    ) {
        // The form column is built from the state, the view model and every holder, and then
        // invoked in the card's scope.
        with(
            TemporaryAdminContentColumn(
                state, operationsViewModel, query, selectedUserId, currentRole, grantedRole,
                label, permissionOptions, selectedPermissions, durationText
            )
        ) { invoke() }
    }

    Spacer(Modifier.height(12.dp))
    Text("授权记录", fontWeight = FontWeight.Bold)
    // The empty notice is added first, and the grant list is still called with the same state.
    if (state.temporaryAdminGrants.isEmpty()) EmptyAdminLine("暂无临时管理员")
    TemporaryAdminGrantList(state, operationsViewModel)

    Spacer(Modifier.height(12.dp))
    Text("操作记录", fontWeight = FontWeight.Bold)
    if (state.temporaryAdminLogs.isEmpty()) EmptyAdminLine("暂无临时管理员操作记录")
    // Shows only the first 20 log entries, in the order the state holds them. Each line joins
    // operator, action and time with middle dots.
    state.temporaryAdminLogs.take(20).forEach { log ->
        Text("${log.operatorName} · ${log.action} · ${log.createdAt}", color = textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

// Admin forum content: the category chips, the post list and its status lines.
@Composable
fun AdminForumContent(
    state: ForumListUiState,
    onNavigateToPostDetail: (String) -> Unit,
    onNavigateToCreatePost: () -> Unit,
    viewModel: ForumViewModel
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                SectionTitle("校园论坛")
                Text("管理员在这里以管理员身份参与全校论坛；内容治理请到“论坛审核”。", color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            FilledTonalButton(onClick = onNavigateToCreatePost) {
                Text("发帖")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The 全部 chip is selected when no category is active and reloads with an empty
            // category id; each category chip reloads with its own id. Chip selection follows
            // activeCategoryId in the state, not the click.
            FilterChip(
                selected = state.activeCategoryId.isBlank(),
                onClick = { viewModel.loadForum(categoryId = "") },
                label = { Text("全部") },
            )
            // At most four categories get chips; a fifth or later category cannot be chosen from
            // this row.
            state.categories.take(4).forEach { category ->
                FilterChip(
                    selected = state.activeCategoryId == category.id,
                    onClick = { viewModel.loadForum(categoryId = category.id) },
                    label = { Text(category.name) },
                )
            }
        }
        // The spinner is drawn above the posts rather than in place of them, so an existing list
        // stays visible during a reload.
        if (state.isLoading) {
            Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = brandGreen)
            }
        }
        // Message and error are independent, so both can show at once; the message uses the
        // success color.
        state.message?.let { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) }
        state.error?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }
        // The empty notice waits until loading ends, so a first load shows only the spinner.
        if (!state.isLoading && state.posts.isEmpty()) EmptyAdminLine("暂无帖子")
        state.posts.forEach { post ->
            RemoteForumMiniCard(post, onNavigateToPostDetail)
        }
        // The footer appears only for a settled, non-empty list. A next cursor shows the load-more
        // button, and a null cursor shows the end-of-list note.
        if (!state.isLoading && state.posts.isNotEmpty()) {
            if (state.nextCursor != null) {
                // Disabled while isLoadingMore, so repeated taps on this button cannot start a
                // second page request.
                OutlinedButton(
                    onClick = { viewModel.loadMoreForum() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isLoadingMore,
                ) {
                    Text(if (state.isLoadingMore) "加载中…" else "加载更多")
                }
            } else {
                Text(
                    text = "已显示近 2 天内全部帖子",
                    modifier = Modifier.padding(12.dp),
                    color = textTertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Top bar of the admin workbench: a title with a one-line subtitle.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PageTopBar(title: String, subtitle: String) {
    // The subtitle sets no color, so it takes the title content color along with the title.
    TopAppBar(
        title = {
            Column {
                Text(title, fontWeight = FontWeight.Bold)
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = brandGreen,
            titleContentColor = cardWhite,
        ),
    )
}

/**
 * One entry of the page rail: icon above its title, highlighted while selected.
 */
@Composable
fun NavRailItem(
    selected: Boolean,
    icon: ImageVector,
    title: String,
    onClick: () -> Unit
) {
    // The title serves both as the icon's content description and as the small label shown with
    // it.
    NavigationRailItem(
        selected = selected,
        onClick = onClick,
        icon = {
            Icon(
                imageVector = icon,
                contentDescription = title
            )
        },
        label = { Text(text = title, style = MaterialTheme.typography.labelSmall) }
    )
}
