package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ralvero.app.viewmodel.AuthViewModel

/**
 * Wraps the system settings content as a lazy-list item body. It takes only the view model and the
 * logout callback, no state.
 */
internal fun AdminSystemSettingsItem(
    authViewModel: AuthViewModel,
    onLogout: () -> Unit
): @Composable LazyItemScope.() -> Unit = {
    AdminSystemSettingsContent(authViewModel, onLogout)
}
