package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ralvero.app.data.remote.RemoteAdminCatalogItem
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.AuthViewModel
import com.ralvero.app.viewmodel.OperationsViewModel

@Composable
fun CatalogListContent(title: String, description: String, items: List<RemoteAdminCatalogItem>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(),
        shape = MaterialTheme.shapes.large,
    ) {

    }
}

@Composable
fun AdminUserSearchContent(
    state: AdminWorkspaceUiState,
    currentRole: String,
    operationsViewModel: OperationsViewModel,
) {
    // These values survive recomposition but reset when this content leaves the composition.
    var query by remember { mutableStateOf("") }
    var role by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(false) }
    val roles = buildList {
        add("" to "全部角色")
        add("STUDENT" to "学生")
        add("TEACHER" to "教师")
        add("COLLEGE_ADMIN" to "学院管理员")
        // Only a platform admin can choose the school-admin role. Any other caller never sees that
        // option.
        if (currentRole == "PLATFORM_ADMIN") add("SCHOOL_ADMIN" to "学校管理员")
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(),
        shape = MaterialTheme.shapes.large,
    ) {

    }
}

@Composable
fun AdminUserCreateContent(
    state: AdminWorkspaceUiState,
    currentRole: String,
    operationsViewModel: OperationsViewModel,
) {
    var account by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Starts as STUDENT so the initial choice matches the first entry in roles.
    var role by remember { mutableStateOf("STUDENT") }
    var extra by remember { mutableStateOf("") }
    val roles = buildList {
        add("STUDENT" to "学生")
        add("TEACHER" to "教师")
        add("COLLEGE_ADMIN" to "学院管理员")
        // School-admin accounts can only be created when the current role is PLATFORM_ADMIN. Other
        // roles get the first three options only.
        if (currentRole == "PLATFORM_ADMIN") add("SCHOOL_ADMIN" to "学校管理员")
    }
    val colleges = state.catalog?.colleges ?: emptyList()
    // Defaults to the first college. This is an empty string when the catalog is null or lists no
    // colleges.
    val selectedCollegeId = colleges.firstOrNull()?.id ?: ""

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(),
        shape = MaterialTheme.shapes.large,
    ) {

    }
}

@Composable
fun AdminSystemSettingsContent(authViewModel: AuthViewModel) {
    var showPasswordDialog by remember { mutableStateOf(false) }
    val passwordState by authViewModel.passwordChangeState.collectAsState()

    // Dismissing both hides the dialog and clears the notice. Without the clear, reopening it
    // would show the last message or error again.
    PasswordChangeDialog(
        open = showPasswordDialog,
        message = passwordState.message,
        error = passwordState.error,
        loading = passwordState.isLoading,
        onDismiss = { showPasswordDialog = false; authViewModel.clearPasswordChangeNotice() },
        onConfirm = { current, new, confirm -> authViewModel.changePassword(current, new, confirm) },
    )

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(),
        shape = MaterialTheme.shapes.large,
    ) {

    }
}
