/*
 * Renders one forum report row through ForumReportItem. Choosing an action in the row does not act
 * on the report directly. It only stores the action in the caller-owned pendingForumAction state
 * for the caller to handle.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ralvero.app.data.remote.RemoteForumReport

private data class ForumReportItem(
    private val report: RemoteForumReport,
    private val currentRole: State<String>,
    private val pendingForumAction: MutableState<ForumModerationAction?>
) {
    /**
     * 展示单条帖子举报；仅校管与平台管理员可处理举报内容。
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // This is an exact, case-sensitive match on two role strings; every other role gets
        // canModerate = false.
        val canModerate = currentRole.value == "PLATFORM_ADMIN" ||
                currentRole.value == "SCHOOL_ADMIN"
        // onAction is remembered without keys, so ForumReportRow receives the same lambda on every
        // recomposition.
        ForumReportRow(
            report = report,
            canModerate = canModerate,
            onAction = remember {
                { action: ForumModerationAction ->
                    pendingForumAction.value = action
                }
            }
        )
    }
}

/** One report row of page 8, rendered through [ForumReportItem]. */
@Composable
internal fun LazyItemScope.ForumReportPageItem(
    report: RemoteForumReport,
    currentRole: State<String>,
    pendingForumAction: MutableState<ForumModerationAction?>
) = ForumReportItem(report, currentRole, pendingForumAction)(this)
