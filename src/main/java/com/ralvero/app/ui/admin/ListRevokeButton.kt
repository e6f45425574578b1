/*
 * Renders a cancel text button that empties the pending list-revoke assignment held in a
 * MutableState owned by the caller.
 */
package com.ralvero.app.ui.admin

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralvero.app.data.remote.RemoteStaffClassAssignment

private class ListRevokeButton(
    private val pendingListRevoke: MutableState<RemoteStaffClassAssignment?>,
) {

    @Composable
    operator fun invoke() {
        // The click only writes null and leaves the assignment object untouched.
        TextButton(onClick = { pendingListRevoke.value = null }) { Text("取消") }
    }
}
