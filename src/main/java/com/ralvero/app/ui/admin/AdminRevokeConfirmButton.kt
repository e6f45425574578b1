/*
 * Shows a confirm button that revokes a permanent admin role. Clicking it asks OperationsViewModel
 * to revoke target's role, then clears pendingRevoke. The button is disabled while state.isLoading
 * is true.
 */
package com.ralvero.app.ui.admin

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralvero.app.data.remote.RemoteAdminUser
import com.ralvero.app.viewmodel.OperationsViewModel

internal class AdminRevokeConfirmButton(
    private val state: com.ralvero.app.viewmodel.AdminWorkspaceUiState,
    private val model: OperationsViewModel,
    private val target: RemoteAdminUser,
    private val pendingRevoke: MutableState<RemoteAdminUser?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(
            onClick = {
                model.changePermanentAdminRole(target.id, "REVOKE")
                pendingRevoke.value = null
            },
            enabled = !state.isLoading,
        ) {
            AdminRevokeConfirmLabel()
        }
    }
}

/** Label of the revoke confirm button. */
@Composable
private fun AdminRevokeConfirmLabel() {
    Text("确认撤销")
}
