package com.ralvero.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.app.data.remote.RemoteEvaluationPeriod
import com.ralvero.app.ui.theme.brandTealLight
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.textFaint
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.ui.theme.violetDeep
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel
import java.time.OffsetDateTime
import java.util.Locale

/**
 * Unknown status codes are shown unchanged.
 */
private fun rankSeasonStatusLabel(status: String): String = when (status) {
    "NOT_STARTED" -> "未开始"
    "PLACEMENT" -> "定级中"
    "ACTIVE" -> "进行中"
    "LOCKING" -> "即将结算"
    "SETTLING" -> "结算中"
    "PUBLIC_REVIEW" -> "公示中"
    "ENDED" -> "已结束"
    "ARCHIVED" -> "已归档"
    else -> status
}

/**
 * Unknown action codes are shown unchanged.
 */
private fun rankSeasonActionLabel(action: String): String = when (action) {
    "START_PLACEMENT" -> "开启定级"
    "START_ACTIVE" -> "开始正式赛季"
    "START_LOCKING" -> "冻结积分并核查"
    "SETTLE" -> "执行幂等结算"
    "START_REVIEW" -> "进入公示期"
    "END" -> "结束赛季"
    "ARCHIVE" -> "归档赛季"
    "PUBLISH" -> "发布赛季"
    else -> action
}

/**
 * Brings a typed semester code into the form validateRankSeasonDraft accepts. Example: "
 * 2026–autumn " becomes "2026-FALL", since the en dash is turned into an ASCII hyphen before the
 * suffix check.
 */
private fun normalizeRankSemesterCode(value: String): String {
    // Locale.ROOT keeps uppercasing independent of the device language, so "i" always becomes "I".
    val trimmed = value.trim().uppercase(Locale.ROOT)
    // AUTUMN 统一按 FALL 处理。
    val normalized = trimmed
        .replace(Regex("[‐‑‒–—―−]"), "-")
        .replace(Regex("-AUTUMN$"), "-FALL")
    return normalized
}

/**
 * Returns the message of the first failing rule, or null when the draft is valid. The semester
 * code is matched exactly as given, so it must already be uppercase with an ASCII hyphen, as
 * normalizeRankSemesterCode produces.
 */
private fun validateRankSeasonDraft(name: String, semesterCode: String, times: List<String>): String? {
    if (name.trim().length < 2) return "赛季名称至少需要 2 个字符"
    if (!Regex("""\d{4}-(SPRING|SUMMER|FALL|WINTER)""").matches(semesterCode)) {
        return "学期编码应为年份-季节；AUTUMN 会自动按 FALL 处理"
    }
    // Any entry that fails to parse, including one without a zone offset, becomes null and rejects
    // the whole list.
    val parsed = times.map { raw -> runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull() }
    if (parsed.any { it == null }) {
        return "阶段时间须使用带时区的 ISO 8601 格式，例如 2026-09-01T00:00:00+08:00"
    }
    val epochs = parsed.filterNotNull()
    // Times are compared as instants, so offsets don't matter. "2026-09-01T00:00:00+08:00"
    // followed by "2026-08-31T16:00:00Z" is the same instant and is rejected. An empty or one-item
    // list passes.
    if (epochs.zipWithNext().any { (a, b) -> b <= a }) {
        return "阶段时间必须严格递增：定级 < 正式 < 锁定 < 结算 < 公示结束"
    }
    return null
}

@Composable
private fun EvaluationPeriodManagementContent(
    state: AdminWorkspaceUiState,
    role: String,
    model: OperationsViewModel
) {
    var name by rememberSaveable { mutableStateOf("") }
    var starts by rememberSaveable { mutableStateOf("") }
    var ends by rememberSaveable { mutableStateOf("") }
    // Plain remember drops an open dialog when the activity is recreated. The typed reason is held
    // with rememberSaveable and is kept.
    var actionTarget by remember { mutableStateOf<Pair<RemoteEvaluationPeriod, String>?>(null) }
    var reason by rememberSaveable { mutableStateOf("") }
    val canManage = role == "PLATFORM_ADMIN" || role == "SCHOOL_ADMIN"

    // PUBLISH and DELETE can be confirmed without a reason. Every other action needs a trimmed
    // reason of at least 2 characters.
    actionTarget?.let { (period, action) ->
        AlertDialog(
            onDismissRequest = {
                actionTarget = null
            },
            confirmButton = {
                TextButton(
                    enabled = action == "PUBLISH" || action == "DELETE" || reason.trim().length >= 2,
                    onClick = {
                        val approved = model.acknowledgeAiUseForArtifact("evaluation_period:${period.id}:$action")
                        if (approved) {
                            // Runs only when acknowledgeAiUseForArtifact returns true for the key
                            // "evaluation_period:<id>:<action>". Otherwise the dialog stays open
                            // and keeps its reason.
                            when (action) {
                                "PUBLISH" -> model.publishAdminEvaluationPeriod(period.id)
                                "CLOSE" -> model.closeAdminEvaluationPeriod(period.id, reason.trim())
                                "REVOKE_ANONYMOUS_APPROVALS" -> model.revokeAdminAnonymousAggregationApproval(period.id, reason.trim())
                                "DELETE" -> model.deleteAdminEvaluationPeriod(period.id)
                            }
                            // Both values are cleared only after an approved action, so the next
                            // dialog starts with an empty reason.
                            actionTarget = null
                            reason = ""
                        }
                    },
                ) { Text("确认") }
            },
            dismissButton = {
                TextButton(onClick = {
                    actionTarget = null
                    reason = ""
                }) { Text("取消") }
            },
            title = {
                Text(
                    when (action) {
                        "PUBLISH" -> "确认发布"
                        "CLOSE" -> "确认关闭"
                        "REVOKE_ANONYMOUS_APPROVALS" -> "确认撤回聚合双人复核"
                        "DELETE" -> "确认删除草稿"
                        else -> "确认操作"
                    },
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        when (action) {
                            "PUBLISH" -> "发布后，本校选修资格学生将可在原生评教页看到它。"
                            "CLOSE" -> "关闭会立即拒绝评教提交；已有聚合报告仍需等待最小样本量才能展示。"
                            "REVOKE_ANONYMOUS_APPROVALS" ->
                                "撤回会保留历史双人复核记录，并立刻使已有聚合报告下架；如需继续展示，必须重新执行一对一双人审核。"
                            "DELETE" -> "删除仅限尚未有审核和提交记录的草稿；该操作不可恢复。"
                            else -> ""
                        },
                    )
                    if (action == "REVOKE_ANONYMOUS_APPROVALS") {
                        Text(
                            "提交影子预览请求会在需要时将学生评论（不含可回溯身份字段）发送到所配置的模型服务。预览不会自动发布，也不会自动放宽最小样本量。",
                            color = textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The reason field appears only for the actions whose confirm button requires
                    // a reason.
                    if (action == "CLOSE" || action == "REVOKE_ANONYMOUS_APPROVALS") {
                        OutlinedTextField(
                            value = reason,
                            onValueChange = { reason = it },
                            label = { Text("操作原因") },
                            singleLine = false,
                        )
                    }
                }
            },
        )
    }

    SectionTitle("评教周期管理")
    Text(
        "评教对象、资格、截止与匿名聚合均在服务端校验。管理员仅能查看完成进度和受最小样本量保护的统计，不能从此页追溯学生身份。",
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Roles are compared as exact strings. Other roles still see the title and intro text, but
    // neither the draft form nor the period list.
    if (!canManage) {
        EmptyAdminLine("仅超级管理员和学校管理员可创建、发布、关闭或撤回本校评教周期。")
        return
    }
    Card(
        colors = CardDefaults.cardColors(containerColor = brandTealLight),
        content = {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("创建评教草稿", fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("周期名称，例如 2026 春季课程评教") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "使用带时区偏移的 ISO 8601 时间，且开始时间必须早于结束时间。",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = starts,
                onValueChange = { starts = it },
                label = { Text("开始：2026-09-01T00:00:00+08:00") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = ends,
                onValueChange = { ends = it },
                label = { Text("结束：2026-09-15T23:59:59+08:00") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Only the name length is checked here. The name and time fields are passed untrimmed,
            // and all three fields are cleared right after the call without waiting for its
            // result.
            Button(
                enabled = !state.loading && name.trim().length >= 2,
                onClick = {
                    model.createAdminEvaluationPeriod(name, starts, ends)
                    name = ""; starts = ""; ends = ""
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("保存草稿") }
        }
    },
    )
    if (state.evaluationPeriods.isEmpty()) EmptyAdminLine(
        "暂无评教周期。创建并发布后，符合选课资格的学生才会在原生评教入口看到课程。",
    ) else
        state.evaluationPeriods.forEach { period ->
            Card(content = {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(period.name, fontWeight = FontWeight.SemiBold)
                Text("状态：${evaluationStatusLabel(period.status)}", color = textSecondary)
                // A missing start or end shows as an empty string.
                Text("窗口：${period.startsAt.orEmpty()} 至 ${period.endsAt.orEmpty()}", color = textSecondary)
                period.completionSummary?.let { summary ->
                    Text(
                        "进度：已完成 ${summary.completedCount}/${summary.eligibleCount}，保留 ${summary.remainingCount}，完成率 ${summary.completionRate}%",
                        color = textSecondary,
                    )
                    // Falls back to the fixed text when the server message is empty or only
                    // whitespace.
                    Text(
                        summary.reportUnlockMessage.ifBlank {
                            "匿名聚合以服务端阈值为准，当前未使用退化统计。"
                        },
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "完成数据仅展示范围用于进度管理，不包含课程或单个学生明细。",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Actions depend on status. A DRAFT can be published or deleted, a PUBLISHED
                    // period can be closed, and a PUBLISHED or CLOSED period can have its
                    // approvals revoked. Any other status shows no actions.
                    if (period.status == "DRAFT") {
                        TextButton(onClick = { actionTarget = period to "PUBLISH" }) { Text("发布") }
                        TextButton(onClick = { actionTarget = period to "DELETE" }) { Text("删除草稿") }
                    }
                    if (period.status == "PUBLISHED") {
                        TextButton(onClick = { actionTarget = period to "CLOSE" }) { Text("关闭") }
                    }
                    if (period.status == "PUBLISHED" || period.status == "CLOSED") {
                        TextButton(onClick = {
                            actionTarget = period to "REVOKE_ANONYMOUS_APPROVALS"
                        }) { Text("撤回聚合双人复核") }
                    }
                }
            }
        },
        )
        }
}

/**
 * Summary card for one school, showing its name, code and evaluation-period count.
 */
@Composable
fun SchoolCatalogContent(schoolName: String, schoolCode: String, count: Int) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(52.dp).background(brandTealLight, RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                Text("校评", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = violetDeep)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(schoolName, fontWeight = FontWeight.ExtraBold, fontSize = 17.sp)
                Text("学校代码 $schoolCode · 评教周期 $count 项", color = textFaint, fontSize = 12.sp)
            }
        }
    }
}
