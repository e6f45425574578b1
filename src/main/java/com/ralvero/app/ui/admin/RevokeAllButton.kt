/*
 * Renders a cancel text button that clears the caller-owned pending revoke-all pair of strings.
 */
package com.ralvero.app.ui.admin

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.Pair

private class RevokeAllButton(
    private val pendingRevokeAll: MutableState<Pair<String, String>?>,
) {

    @Composable
    operator fun invoke() {
        // Clearing to null drops both strings at once, since the pair is stored as one value.
        TextButton(onClick = { pendingRevokeAll.value = null }) { Text("取消") }
    }
}
