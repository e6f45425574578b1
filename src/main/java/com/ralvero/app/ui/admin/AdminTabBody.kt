/*
 * Draws the admin workspace as a scrollable tab row over one lazy list. The list content is picked
 * by the int in selectedMenu. Tab clicks write selectedMenu, except the last entry, which calls
 * onLogout. Each recomposition reads adminState, currentRole and forumState to fill the list.
 * pendingAction and pendingForumAction are not read here. They are only handed on to the row
 * composables, which share them with the rest of the screen.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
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
 *
 * The tab-row alternative to AdminMainScreen's rail; each menu position renders the same `…Item`
 * page as AdminPageContent does for that title.
 */
internal class AdminTabBody(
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
        // The tab row's selected index is capped at lastIndex - 1. With 20 menu items, a
        // selectedMenu of 19 still highlights tab 18. The selected flag on each Tab compares
        // against the uncapped value.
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
                // Entries are destructured into title and icon, and the title also serves as the
                // icon's content description. Clicking the logout entry leaves selectedMenu
                // unchanged.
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
            // Because the list reads selectedMenu.intValue, a tab click recomposes it and rebuilds
            // the items from scratch.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only these two role strings count as admin. Any other role value gets the
                // restricted hint in menu 1 instead of the create content.
                val isAdmin = currentRole.value == "PLATFORM_ADMIN" || currentRole.value == "SCHOOL_ADMIN"
                // Values outside 0..18 fall into else and show only the bottom spacer.
                when (selectedMenu.intValue) {
                    0 -> item { AdminHomePageItem(adminState) }
                    // Menu 1 stacks user search, then account creation or a hint, then the
                    // enrollment review list.
                    1 -> {
                        // The object is passed directly as the item's LazyItemScope content
                        // lambda, so it must be a composable function type with that receiver.
                        item(content = AdminUserSearchItem(operationsViewModel, adminState, currentRole))
                        // The search item is shown for any role. Only the create form depends on
                        // isAdmin.
                        if (!isAdmin) {
                            item { EmptyAdminLine("仅超级管理员和学校管理员可添加用户。") }
                        } else {
                            item(content = AdminUserCreateItem(operationsViewModel, adminState, currentRole))
                        }
                        item { SectionTitle("入学审核") }
                        // An empty pending list gets one placeholder line instead of an empty
                        // section.
                        if (adminState.value.pendingUsers.isEmpty()) {
                            item { EmptyAdminLine("暂无待审核用户") }
                        } else {
                            // One list item per pending user, in the order adminState holds them.
                            for (user in adminState.value.pendingUsers) {
                                item {
                                    // The row object is built and then called with this
                                    // LazyItemScope as its receiver. Every row gets the same
                                    // pendingAction state.
                                    UserRowItem(user, pendingAction)(this)
                                }
                            }
                        }
                    }
                    2 -> item(content = OrganizationSchoolItem(operationsViewModel, adminState, currentRole))
                    3 -> item(content = OrganizationCollegeItem(operationsViewModel, adminState, currentRole))
                    4 -> item(content = CourseCatalogItem(adminState))
                    // Here the object is built inside the item lambda and its invoke runs with
                    // this scope via with.
                    5 -> item { with(ClassManagementItem(operationsViewModel, adminState, currentRole)) { invoke() } }
                    6 -> item { with(StaffClassAssignmentItem(operationsViewModel, adminState, currentRole)) { invoke() } }
                    // Menu 7 renders only its section title.
                    7 -> item { SectionTitle("活动审核") }
                    8 -> {
                        item { SectionTitle("论坛审核") }
                        // Like the pending users, an empty report list shows a single placeholder
                        // line.
                        if (adminState.value.forumReports.isEmpty()) {
                            item { EmptyAdminLine("暂无待处理举报") }
                        } else {
                            for (report in adminState.value.forumReports) {
                                item {
                                    // Every report row shares pendingForumAction and also receives
                                    // currentRole.
                                    ForumReportPageItem(report, currentRole, pendingForumAction)
                                }
                            }
                        }
                    }
                    9 -> item { AdminManagementPageItem(operationsViewModel, adminState, currentRole) }
                    10 -> {
                        item { TemporaryAdminPageItem(operationsViewModel, adminState, currentRole) }
                    }
                    11 -> item { AnnouncementPageItem(operationsViewModel, adminState) }
                    12 -> item { PetAssetPageItem(operationsViewModel, adminState) }
                    13 -> item { AuditLogPageItem(adminState) }
                    // The forum page gets its navigation callbacks and forumState from the
                    // constructor, not from adminState.
                    14 -> item {
                        AdminForumPageItem(onNavigateToPostDetail, onNavigateToCreatePost, forumViewModel, forumState)
                    }
                    // The settings item also receives onLogout, so logout is reachable from here
                    // as well as from the last tab.
                    15 -> item(content = AdminSystemSettingsItem(authViewModel, onLogout))
                    16 -> item(content = EvaluationPeriodItem(operationsViewModel, adminState, currentRole))
                    17 -> item(content = RankSeasonItem(operationsViewModel, adminState, currentRole))
                    18 -> item(content = CounselorManagementItem(operationsViewModel, adminState, currentRole))
                    else -> Unit
                }
                // Added after every branch, including else, so the list always ends with 24 dp of
                // space.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}
