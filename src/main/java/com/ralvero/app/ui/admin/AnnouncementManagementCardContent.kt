/*
 * Renders the form for writing and publishing an announcement, plus a short list of recent
 * announcements. Every form field is a delegate over a MutableState handed in by the caller, so
 * edits here write straight into the caller's state and any reader of it recomposes. A live
 * preview mirrors the current values. On publish, the field values are turned into a duration and
 * a target value list and passed to model.publishNotification, whose callback clears the content
 * fields. Loading, message and error come from AdminWorkspaceUiState, and cancel and extend on
 * each recent item go through model.updateAnnouncement.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

/** Body of the announcement management card; the form state is owned by the caller. */
@Composable
internal fun ColumnScope.AnnouncementManagementCardContent(
    state: AdminWorkspaceUiState,
    model: OperationsViewModel,
    titleState: MutableState<String>,
    contentState: MutableState<String>,
    highlightTextState: MutableState<String>,
    backgroundColors: List<Pair<String, String>>,
    backgroundColorState: MutableState<String>,
    accentColors: List<Pair<String, String>>,
    accentColorState: MutableState<String>,
    imageUrlInputState: MutableState<String>,
    imageUrlsState: MutableState<List<String>>,
    types: List<Pair<String, String>>,
    typeState: MutableState<String>,
    targets: List<Pair<String, String>>,
    targetTypeState: MutableState<String>,
    audienceState: MutableState<String>,
    targetValuesTextState: MutableState<String>,
    priorityState: MutableState<String>,
    pinnedState: MutableState<Boolean>,
    forceReadState: MutableState<Boolean>,
    durationHoursTextState: MutableState<String>
) {
    // Each `by` delegate reads and writes the matching MutableState parameter, so an assignment
    // such as `title = it` changes the caller's state, not a local copy.
    var title by titleState
    var content by contentState
    var highlightText by highlightTextState
    var notificationBackgroundColor by backgroundColorState
    var notificationAccentColor by accentColorState
    var imageUrlInput by imageUrlInputState
    var imageUrls by imageUrlsState
    var type by typeState
    var targetType by targetTypeState
    var audience by audienceState
    var targetValuesText by targetValuesTextState
    var priority by priorityState
    var pinned by pinnedState
    var forceRead by forceReadState
    var durationHoursText by durationHoursTextState
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("公告管理", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            "发布后将写入成员通知中心，并按设置的接收范围与有效期送达。",
            color = textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        // Input longer than 80 characters is rejected whole rather than cut. Pasting 100
        // characters into a 10-character title leaves the old 10 characters in place.
        OutlinedTextField(
            value = title,
            onValueChange = {
                if (it.length <= 80) {
                    title = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("标题") },
            singleLine = true
        )
        OutlinedTextField(
            value = content,
            onValueChange = {
                if (it.length <= 500) {
                    content = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("正文") },
            minLines = 4
        )
        OutlinedTextField(
            value = highlightText,
            onValueChange = {
                if (it.length <= 120) {
                    highlightText = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("重点提醒") },
            singleLine = true
        )
        Text("背景颜色", color = textSecondary, style = MaterialTheme.typography.labelMedium)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The pair's first element is the stored value and the second is the label. If the
            // stored color matches no entry, no chip shows as selected.
            backgroundColors.forEach { (value, label) ->
                FilterChip(
                    selected = notificationBackgroundColor == value,
                    onClick = { notificationBackgroundColor = value },
                    label = { Text(label) }
                )
            }
        }
        Text("重点字体颜色", color = textSecondary, style = MaterialTheme.typography.labelMedium)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Accent chips follow the same value/label rule as the background chips above, but
            // write to a separate state.
            accentColors.forEach { (value, label) ->
                FilterChip(
                    selected = notificationAccentColor == value,
                    onClick = { notificationAccentColor = value },
                    label = { Text(label) }
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight(1f) modifier gives the text field all the row width the add button does
            // not use.
            OutlinedTextField(
                value = imageUrlInput,
                onValueChange = {
                    if (it.length <= 500) {
                        imageUrlInput = it
                    }
                },
                modifier = Modifier.weight(1f),
                label = { Text("插图 HTTPS 链接（最多 6 张）") },
                singleLine = true
            )
            // The enabled test runs on the untrimmed input, so a leading space keeps the button
            // disabled, while the stored URL is trimmed. The same URL may be added more than once.
            // The input is cleared after each add.
            TextButton(
                onClick = {
                    imageUrls = imageUrls + imageUrlInput.trim()
                    imageUrlInput = ""
                },
                enabled = imageUrlInput.startsWith("https://") && imageUrls.size < 6
            ) { Text("添加") }
        }
        if (imageUrls.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The number shown is index + 1, and the displayed URL is cut to 42 characters for
                // display only. The full URL stays in imageUrls.
                imageUrls.forEachIndexed { index, url ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "图片${index + 1}: ${url.take(42)}",
                            modifier = Modifier.weight(1f),
                            color = textSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // filterIndexed builds a new list without the tapped index, so the state
                        // receives a new value. Removing index 1 from [a, b, c] gives [a, c], and
                        // "图片3" becomes "图片2".
                        TextButton(
                            onClick = { imageUrls = imageUrls.filterIndexed { i, _ -> i != index } }
                        ) { Text("移除") }
                    }
                }
            }
        }
        Text("类型", color = textSecondary, style = MaterialTheme.typography.labelMedium)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Exactly one type chip is selected when typeState holds one of the listed values.
            // Tapping a chip overwrites the value and does not toggle it.
            types.forEach { (value, label) ->
                FilterChip(selected = type == value, onClick = { type = value }, label = { Text(label) })
            }
        }
        Text("接收范围", color = textSecondary, style = MaterialTheme.typography.labelMedium)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // A target chip sets both targetType and audience to the same value, and both are sent
            // on publish. Nothing else in this form changes audience.
            items(targets) { (value, label) ->
                FilterChip(
                    selected = targetType == value,
                    onClick = {
                        targetType = value
                        audience = value
                    },
                    label = { Text(label) }
                )
            }
        }
        // Only these four ranges take an explicit value list, and other ranges send an empty list.
        // The publish button's enabled check and its value list repeat this list, so all must change
        // together.
        if (targetType in listOf("GRADE", "CLASS", "STUDENTS", "ROLES")) {
            // Unlike the title field, this field truncates input to 500 characters rather than
            // rejecting it. The label's else branch can only be reached by "ROLES", because of the
            // enclosing check.
            OutlinedTextField(
                value = targetValuesText,
                onValueChange = { targetValuesText = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(
                        when (targetType) {
                            "GRADE" -> "年级编号，多个用逗号分隔"
                            "CLASS" -> "班级名称，多个用逗号分隔"
                            "STUDENTS" -> "学生学号，多个用逗号分隔"
                            else -> "角色编号：STUDENT、CLASS_ADMIN、FOUNDER、LEADER"
                        }
                    )
                },
                singleLine = true
            )
        }
        // The priority values are fixed in this list. A priorityState holding any other value
        // shows no chip selected.
        Text("优先级", color = textSecondary, style = MaterialTheme.typography.labelMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            listOf("LOW" to "低", "NORMAL" to "普通", "HIGH" to "高", "URGENT" to "紧急").forEach { (value, label) ->
                FilterChip(selected = priority == value, onClick = { priority = value }, label = { Text(label) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The pin and read-required flags are sent as they stand and are not reset after a
            // successful publish.
            Checkbox(checked = pinned, onCheckedChange = { pinned = it })
            Text("置顶")
            Spacer(Modifier.width(12.dp))
            Checkbox(checked = forceRead, onCheckedChange = { forceRead = it })
            Text("要求阅读")
        }
        // Because a blank result becomes "1", deleting the last digit of "5" leaves "1", and
        // typing 2 after that gives "12". The five-digit cap keeps the value at or below 99999,
        // which toIntOrNull can always parse.
        OutlinedTextField(
            value = durationHoursText,
            onValueChange = { raw ->
                // Digits only, at most five, never left empty.
                durationHoursText = raw.filter(Char::isDigit).take(5).ifBlank { "1" }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("有效时长（小时）") },
            singleLine = true
        )
        // The placeholder title and content appear only in the preview. Publishing sends the real,
        // possibly blank, values, although the button stays disabled until both have at least two
        // characters.
        AnnouncementPreviewCard(
            title = title.ifBlank { "公告预览标题" },
            content = content.ifBlank { "这里会展示正文。可在正文中填写文字，并附加最多 6 张 HTTPS 图片链接。" },
            highlightText = highlightText,
            backgroundColor = notificationBackgroundColor,
            accentColor = notificationAccentColor,
            imageUrls = imageUrls
        )
        // Message and error are read separately from state, so both can show at once if both are
        // set.
        state.message?.let {
            Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall)
        }
        state.error?.let {
            Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall)
        }
        Button(
            onClick = {
                val duration = durationHoursText.toIntOrNull()?.coerceAtLeast(1) ?: 24
                val values = if (targetType in listOf("GRADE", "CLASS", "STUDENTS", "ROLES")) {
                    // The text is split on both the ASCII comma and the full-width comma U+FF0C,
                    // then trimmed and stripped of blanks. "3, 4，,5" becomes ["3", "4", "5"], and
                    // a text of only commas yields an empty list.
                    targetValuesText.split(',', '\uFF0C').map(String::trim).filter(String::isNotBlank)
                } else emptyList()
                model.publishNotification(
                    title = title,
                    content = content,
                    notificationType = type,
                    audience = audience,
                    highlightText = highlightText,
                    backgroundColor = notificationBackgroundColor,
                    accentColor = notificationAccentColor,
                    imageUrls = imageUrls,
                    durationHours = duration,
                    targetType = targetType,
                    targetValues = values,
                    priority = priority,
                    pinned = pinned,
                    forceRead = forceRead
                ) {
                    // Cleared once the server took the announcement: a refused one stays to be
                    // corrected.
                    title = ""
                    // Only the content fields are cleared. Colors, type, target, target values,
                    // priority and the two flags keep their current selections for the next
                    // announcement.
                    content = ""
                    highlightText = ""
                    imageUrlInput = ""
                    imageUrls = emptyList()
                    // The duration resets to "24", matching the parse fallback used above.
                    durationHoursText = "24"
                }
            },
            enabled = title.trim().length >= 2 && content.trim().length >= 2 &&
                (targetType !in listOf("GRADE", "CLASS", "STUDENTS", "ROLES") || targetValuesText.isNotBlank()) && !state.isLoading,
            colors = ButtonDefaults.buttonColors(containerColor = brandGreen)
        ) {
            // While a request is running, the label is replaced by a small white spinner sized to
            // fit inside the button.
            if (state.isLoading) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    modifier = Modifier.size(18.dp),
                    color = Color.White
                )
            } else {
                Text("立即发布")
            }
        }
        HorizontalDivider()
        Text("最近公告", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // An empty list shows a placeholder line instead of rows.
        if (state.announcements.isEmpty()) {
            EmptyAdminLine("暂无已发布公告")
        } else {
            // Only the first ten announcements are shown, in the order state provides them. Cancel
            // sends the action "CANCEL" with the item's id, and extend sends "EXTEND" with the
            // hours value supplied by the row.
            state.announcements.take(10).forEach { item ->
                AnnouncementAdminRow(
                    announcement = item,
                    onCancel = { model.updateAnnouncement(item.id, "CANCEL") },
                    onExtend = { hours -> model.updateAnnouncement(item.id, "EXTEND", hours) }
                )
            }
        }
    }
}
