/*
 * Adds one lazy-list item showing the detail's version number.
 */
package com.ralvero.app.ui.leave

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import com.ralvero.app.data.remote.RemoteLeaveDetail

/**
 * The version is turned into text with toString, so a version of 3 shows as "3".
 */
private fun leaveDetailVersionRow(detail: RemoteLeaveDetail): @Composable LazyItemScope.() -> Unit = {
    DetailRow("版本", detail.version.toString())
}

internal fun LazyListScope.leaveDetailVersionItem(detail: RemoteLeaveDetail) = item(content = leaveDetailVersionRow(detail))
