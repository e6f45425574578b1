/*
 * Returns a lazy-list item body for one admin user row, where each action is recorded as a pending
 * user and action pair rather than carried out here.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralvero.app.data.remote.RemoteAdminUser

/**
 * The action callback is remembered per user, so it is rebuilt only when user changes, and each
 * call overwrites pendingAction with this user and the action string.
 */
internal fun UserRowItem(
    user: RemoteAdminUser,
    pendingAction: MutableState<Pair<RemoteAdminUser, String>?>
): @Composable LazyItemScope.() -> Unit = {
    val onAction = remember(user) {
        { action: String ->
            pendingAction.value = user to action
        }
    }
    UserRow(
        user = user,
        onAction = onAction
    )
}
