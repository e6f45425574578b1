/*
 * Adds approval-opinion rows to a lazy list. Each row's key joins the opinion's creation time and
 * request version, as in "op-<createdAt>-<requestVersion>", and its content type is always null.
 * The key, content-type and row builders all read from the same opinions list by index.
 */
package com.ralvero.app.ui.leave

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import com.ralvero.app.data.remote.RemoteLeaveApprovalOpinion

/**
 * The cast is sound because the only caller passes a list typed as opinions.
 */
private fun leaveDetailOpinionItem(items: List<Any?>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    ApprovalOpinionRow(items[index] as RemoteLeaveApprovalOpinion)
}

/**
 * Emits one row per approval opinion, keyed by its creation time and request version.
 */
internal fun LazyListScope.leaveDetailOpinionItems(opinions: List<RemoteLeaveApprovalOpinion>) = items(
    count = opinions.size,
    key = leaveDetailKeyOf({ "op-${(it as RemoteLeaveApprovalOpinion).createdAt}-${it.requestVersion}" }, opinions),
    contentType = leaveDetailContentTypeOf(leaveDetailNoContentType(), opinions),
    itemContent = leaveDetailOpinionItem(opinions),
)
