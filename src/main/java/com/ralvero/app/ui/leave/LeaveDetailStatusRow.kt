/*
 * Adds one lazy-list item showing the detail's display status, mapped to a label by
 * displayStatusLabel.
 */
package com.ralvero.app.ui.leave

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import com.ralvero.app.data.remote.RemoteLeaveDetail

private fun leaveDetailStatusRow(detail: RemoteLeaveDetail): @Composable LazyItemScope.() -> Unit = {
    DetailRow("展示状态", displayStatusLabel(detail.displayStatus))
}

/**
 * No key is given, so the item is identified by its position.
 */
internal fun LazyListScope.leaveDetailStatusItem(detail: RemoteLeaveDetail) = item(content = leaveDetailStatusRow(detail))
