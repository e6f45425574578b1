/*
 * The label is "去评教" (go evaluate) when the pending count is positive, and otherwise "查看" (view).
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PendingButtonLabel(pendingCount: Int) {
    Text(if (pendingCount > 0) "去评教" else "查看")
}
