/*
 * Renders a cancel text button that clears the caller-owned pending batch-revoke draft.
 */
package com.ralvero.app.ui.admin

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class BatchRevokeButton(
    private val pendingBatchRevoke: MutableState<StaffBatchRevokeDraft?>,
) {

    @Composable
    operator fun invoke() {
        // Writing null to the shared state recomposes anything that reads it.
        TextButton(onClick = { pendingBatchRevoke.value = null }) { Text("取消") }
    }
}
