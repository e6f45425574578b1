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
import com.ralvero.app.data.remote.RemoteAdminUser
import com.ralvero.app.viewmodel.AuthViewModel
import com.ralvero.app.viewmodel.ForumViewModel
import com.ralvero.app.viewmodel.OperationsViewModel

// Admin workbench: a navigation rail of management pages, plus the user review
// and forum moderation confirmation dialogs.
@Composable
fun AdminMainScreen(
    onNavigateToPostDetail: (String) -> Unit,
    onNavigateToCreatePost: () -> Unit,
    onLogout: () -> Unit,
    authViewModel: AuthViewModel = hiltViewModel(),
    operationsViewModel: OperationsViewModel = hiltViewModel(),
    forumViewModel: ForumViewModel = hiltViewModel()
) {
    var page by remember { mutableIntStateOf(0) }
    val currentUserId by authViewModel.currentUserId.collectAsState()
    val currentUserRole by authViewModel.currentUserRole.collectAsState()
    val adminState by operationsViewModel.adminState.collectAsState()
    val listState by forumViewModel.listState.collectAsState()
    // A non-null pair (user, permission level) shows the review confirmation dialog; null hides
    // it.
    var pendingUserPage by remember { mutableStateOf<Pair<RemoteAdminUser, String>?>(null) }
    // A non-null action shows the approve/delete confirmation dialog; null hides it.
    var moderationPage by remember { mutableStateOf<ForumModerationAction?>(null) }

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

    // Runs once per entry into this screen; the id-keyed effects below start loading once this
    // sets a positive id.
    LaunchedEffect(Unit) {
        authViewModel.restoreSession()
    }
    // Keyed on currentUserId, so it runs again whenever the signed-in user changes; an id of zero
    // or below means nobody is signed in and nothing loads.
    LaunchedEffect(currentUserId) {
        if (currentUserId > 0L) operationsViewModel.loadAdminMain()
    }
    // Kept as a separate effect so the forum bootstrap does not wait for loadAdminMain to finish.
    LaunchedEffect(currentUserId) {
        if (currentUserId > 0L) forumViewModel.loadBootstrap()
    }
    // Every return to the foreground refreshes admin data, but only for a signed-in user.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (currentUserId > 0L) operationsViewModel.refreshAdminData()
    }
    // Page 14 is "校园论坛". The board reloads from scratch (reset = true) on entering that page and
    // on any search, category or sort change while it is shown; changes on other pages trigger
    // nothing until the page is reopened.
    LaunchedEffect(page, listState.search, listState.activeCategoryId, listState.sort) {
        if (page == 14 && currentUserId > 0L) {
            forumViewModel.loadBoard(slug = listState.activeCategoryId, silently = false, reset = true)
        }
    }
    // Page 8 is "论坛审核"; the moderation queue reloads every time that page is selected, not only
    // the first time.
    LaunchedEffect(page) {
        if (page == 8 && currentUserId > 0L) {
            forumViewModel.loadModerationQueue()
        }
    }
    // Only approval is offered here. Cancel and outside taps clear the state without calling the
    // view model.
    pendingUserPage?.let { (item, permission) ->
        AlertDialog(
            onDismissRequest = { pendingUserPage = null },
            confirmButton = {
                TextButton(onClick = { operationsViewModel.reviewAdminUser(item, approved = true, permissionLevel = permission); pendingUserPage = null }) {
                    Text("同意并授权")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingUserPage = null }) {
                    Text("取消")
                }
            },
            title = { Text("入学审核") },
            text = {
                Column {
                    Text("账号：${item.username}")
                    Spacer(modifier = Modifier.size(12.dp))
                    Text("管理权限：$permission")
                }
            }
        )
    }
    moderationPage?.let { action ->
        AlertDialog(
            onDismissRequest = { moderationPage = null },
            confirmButton = {
                TextButton(onClick = {
                    if (action.isDelete) {
                        // Deletion goes through operationsViewModel, not forumViewModel, and the
                        // dialog closes right after the call without waiting for a result.
                        operationsViewModel.deleteAdminPost(action.post)
                    } else {
                        val nextCategory = action.activityItem?.category ?: action.post.category
                        // An activity item's category and status take precedence over the post's
                        // own; a blank post status falls back to "官方推荐".
                        val nextStatus = action.activityItem?.status ?: action.post.status.ifBlank { "官方推荐" }
                        operationsViewModel.approvePost(action.post.id, nextCategory, nextStatus)
                    }
                    moderationPage = null
                }) {
                    Text(if (action.isDelete) "删除" else "通过")
                }
            },
            dismissButton = {
                TextButton(onClick = { moderationPage = null }) { Text("取消") }
            },
            title = { Text("确认操作") },
            text = {
                Text(
                    if (action.isDelete) {
                        "确认删除「${action.post.title}」吗？删除后将从当前列表和公开内容中移除。"
                    } else {
                        "确认通过「${action.post.title}」吗？"
                    }
                )
            }
        )
    }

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
                // skipped; page keeps its value across this.
                if (currentUserId <= 0L) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("登录后进入管理员工作台")
                    }
                    return@Column
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    LazyColumn(
                        modifier = Modifier.width(100.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        itemsIndexed(items) { index, item ->
                            NavRailItem(
                                selected = page == index,
                                icon = item.second,
                                title = item.first,
                                onClick = {
                                    when (index) {
                                        // Index 19 is the last entry in items ("退出登录"), so it logs
                                        // out instead of becoming a page; page therefore never
                                        // holds 19. Reordering items also breaks the 14 and 8
                                        // checks above.
                                        19 -> onLogout()
                                        else -> page = index
                                    }
                                }
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    // Takes all width left beside the fixed 100dp rail and scrolls on its own,
                    // independent of the rail's list.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                    ) {
                        // Page content does not review or moderate directly; it hands the request
                        // back so the user confirms it in the dialogs above.
                        AdminPageContent(
                            page = page,
                            adminState = adminState,
                            currentUserRole = currentUserRole,
                            listState = listState,
                            authViewModel = authViewModel,
                            operationsViewModel = operationsViewModel,
                            forumViewModel = forumViewModel,
                            onNavigateToPostDetail = onNavigateToPostDetail,
                            onNavigateToCreatePost = onNavigateToCreatePost,
                            onReviewUser = { user, permission -> pendingUserPage = user to permission },
                            onModerate = { moderationPage = it }
                        )
                    }
                }
            }
        }
    )
}
