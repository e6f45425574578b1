package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.ralvero.app.data.remote.RemoteAdminUser
import com.ralvero.app.ui.theme.CardWhite
import com.ralvero.app.ui.theme.TextPrimary
import com.ralvero.app.viewmodel.AuthViewModel

/**
 * Body of the admin screen: a tab row built from menuItems, then a list whose content depends on
 * selectedMenu. The when branches below are keyed by position, so the order of menuItems must
 * match them.
 */
internal class AdminMainScreenBodyLambda(
    private val menuItems: List<Pair<String, ImageVector>>,
    private val adminState: State<com.ralvero.app.viewmodel.AdminWorkspaceUiState>,
    private val currentRole: State<String>,
    private val operationsViewModel: com.ralvero.app.viewmodel.OperationsViewModel,
    private val forumState: State<com.ralvero.app.viewmodel.ForumListUiState>,
    private val onNavigateToPostDetail: (String) -> Unit,
    private val onNavigateToCreatePost: () -> Unit,
    private val forumViewModel: com.ralvero.app.viewmodel.ForumViewModel,
    private val authViewModel: AuthViewModel,
    private val selectedMenu: MutableIntState,
    private val onLogout: () -> Unit,
    private val pendingAction: MutableState<Pair<RemoteAdminUser, String>?>,
    private val pendingForumAction: MutableState<ForumModerationAction?>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The last menu entry is the logout action, so it is never shown as the selected tab
            ScrollableTabRow(
                selectedTabIndex = selectedMenu.intValue.coerceAtMost(menuItems.lastIndex - 1),
                containerColor = CardWhite,
                contentColor = TextPrimary,
                edgePadding = 8.dp,
            ) {
                // The entry at lastIndex never changes selectedMenu; tapping it only calls
                // onLogout. With 20 entries, index 19 logs out and the tab row highlights at most
                // index 18.
                menuItems.forEachIndexed { index, (title, icon) ->
                    val isLogout = index == menuItems.lastIndex
                    Tab(
                        selected = index == selectedMenu.intValue,
                        onClick = {
                            if (isLogout) onLogout() else selectedMenu.intValue = index
                        },
                        text = { Text(title) },
                        icon = { Icon(icon, contentDescription = title) },
                    )
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only these two role strings count as admin. Any other role value gets the
                // restricted hints in menus 1 and 12 instead of the create and management content.
                val isAdmin = currentRole.value == "PLATFORM_ADMIN" || currentRole.value == "SCHOOL_ADMIN"
                // An index with no branch here renders nothing but the bottom spacer.
                when (selectedMenu.intValue) {
                    0 -> item { AdminOverviewSection(adminState.value) }
                    1 -> {
                        item { AdminUserReviewTitle() }
                        if (!isAdmin) {
                            item { AdminUserCreateRestrictedHint() }
                        } else {
                            item { AdminUserCreateCard(operationsViewModel, adminState.value, currentRole.value) }
                        }
                        item { AdminUserRoleCard(operationsViewModel, adminState.value, currentRole.value) }
                        item { PendingUsersTitle() }
                        if (adminState.value.pendingUsers.isEmpty()) {
                            item { PendingUsersEmptyHint() }
                        } else {
                            // One list item per pending user. Tapping an action does not run it
                            // here; the user and action are only stored in pendingAction,
                            // replacing any earlier pair, for the owner of that state to handle.
                            for (user in adminState.value.pendingUsers) {
                                item {
                                    PendingUserCard(user, onAction = { action -> pendingAction.value = user to action })
                                }
                            }
                        }
                    }
                    2 -> item { AdminSchoolSection(operationsViewModel, adminState.value, currentRole.value) }
                    3 -> item { AdminClassSection(operationsViewModel, adminState.value, currentRole.value) }
                    4 -> item { AdminStatisticsSection(adminState.value) }
                    5 -> item { AdminNoticeSection(operationsViewModel, adminState.value, currentRole.value) }
                    6 -> item { AdminActivitySection(operationsViewModel, adminState.value, currentRole.value) }
                    7 -> item { AdminPlaceholderSection() }
                    8 -> {
                        item { ForumReportsTitle() }
                        item { ForumReportsHint() }
                        if (adminState.value.forumReports.isEmpty()) {
                            item { ForumReportsEmptyHint() }
                        } else {
                            // Same as pending users: a moderation action is only recorded in
                            // pendingForumAction, overwriting any earlier unhandled one.
                            for (report in adminState.value.forumReports) {
                                item {
                                    ForumReportCard(
                                        report,
                                        currentRole.value,
                                        onModerate = { action -> pendingForumAction.value = action },
                                    )
                                }
                            }
                        }
                    }
                    9 -> item { AdminSensitiveWordSection(operationsViewModel, adminState.value, currentRole.value) }
                    10 -> {
                        item { AdminAuditLogTitle() }
                        item { AdminAuditLogSection(operationsViewModel, adminState.value, currentRole.value) }
                    }
                    11 -> item { AdminConfigSection(operationsViewModel, adminState.value) }
                    12 -> {
                        if (!isAdmin) {
                            item { AdminManagementRestrictedHint() }
                        } else {
                            item { AdminManagementContent(adminState.value, operationsViewModel) }
                        }
                    }
                    13 -> item { AdminProfileSection(adminState.value) }
                    14 -> item {
                        AdminForumSection(forumState.value, forumViewModel, onNavigateToPostDetail, onNavigateToCreatePost)
                    }
                    15 -> item { AdminAccountSection(authViewModel) }
                    16 -> item { AdminFeedbackSection(operationsViewModel, adminState.value, currentRole.value) }
                    17 -> item { AdminTaskSection(operationsViewModel, adminState.value, currentRole.value) }
                    18 -> item { AdminExportSection(operationsViewModel, adminState.value, currentRole.value) }
                    else -> Unit
                }
                // Always appended, including for indices with no branch.
                item { AdminBottomSpacer() }
            }
        }
    }
}
