package com.ralvero.app.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.app.ui.theme.borderColor
import com.ralvero.app.ui.theme.cardLight
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.romanticPink
import com.ralvero.app.ui.theme.romanticPinkDark
import com.ralvero.app.ui.theme.softPink
import com.ralvero.app.ui.theme.textPrimary
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.ui.theme.yellowSoft
import com.ralvero.app.viewmodel.AdminDashboardSummary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

/**
 * Shows an announcement using its own colour strings, each checked through adminSafeColor with a
 * theme fallback.
 */
@Composable
fun AnnouncementPreviewCard(
    title: String,
    content: String,
    highlightText: String,
    backgroundColor: String,
    accentColor: String,
    imageUrls: List<String>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = adminSafeColor(backgroundColor, cardWhite)
        ),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Pill background and text fall back to different pinks, so a bad accent string still
            // gives readable text. A valid accent colours both the same.
            StatusPill(highlightText, adminSafeColor(accentColor, softPink), adminSafeColor(accentColor, romanticPink))
            Text(title, color = Color(0xFF302339), fontWeight = FontWeight.ExtraBold)
            Text(content, color = Color(0xFF777085))
            // Only the image count is previewed; the URLs are never loaded here.
            if (imageUrls.isNotEmpty()) Text("公告图：${imageUrls.size} 张", color = Color(0xFF777085), fontWeight = FontWeight.Bold)
        }
    }
}

// Parses a hex colour string, falling back to the given colour when it cannot be parsed.
fun adminSafeColor(hex: String, fallback: Color): Color {
    // parseColor throws on strings it does not recognise, such as "#12" or "abc". runCatching
    // turns that into the fallback, so a bad colour from stored data cannot crash the composition.
    return runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(fallback)
}

/**
 * Form for a manual coin adjustment. Every field is local text state until Submit.
 */
@Composable
fun PetAssetAdminContent(state: AdminWorkspaceUiState, operationsViewModel: OperationsViewModel) {
    // Plain remember keeps these drafts across recomposition but not across configuration changes
    // or leaving the screen.
    val targetCoupleId = remember { mutableStateOf("") }
    val targetUserId = remember { mutableStateOf("") }
    val targetRoleType = remember { mutableStateOf("") }
    val deltaCoins = remember { mutableStateOf("100") }
    val reason = remember { mutableStateOf("管理员资产调整") }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Text("冻结角色", color = textPrimary, fontWeight = FontWeight.ExtraBold)
            Text("管理员资产调整后会写入流水，并通知两端成员，避免偷偷改余额。", color = textSecondary, fontSize = 13.sp)
            OutlinedTextField(
                value = targetCoupleId.value,
                onValueChange = { targetCoupleId.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("CouchCoupleID，可留空") },
                singleLine = true
            )
            OutlinedTextField(
                value = targetUserId.value,
                onValueChange = { targetUserId.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("用户 ID，可留空") },
                singleLine = true
            )
            // Per the label, a blank value means every role is adjusted, so a stray blank widens
            // the change.
            OutlinedTextField(
                value = targetRoleType.value,
                onValueChange = { targetRoleType.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("角色 ID 或模板 ID，留空则调整全部角色") },
                singleLine = true
            )
            OutlinedTextField(
                value = deltaCoins.value,
                onValueChange = { deltaCoins.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("调整枚数，正数增加，负数扣除") },
                singleLine = true
            )
            OutlinedTextField(
                value = reason.value,
                onValueChange = { reason.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("调整原因") },
                singleLine = true
            )
            // Submit is enabled only while not busy and while deltaCoins parses to a non-zero Int.
            // For example, "-50" sends -50, while "0", "1.5" or text beyond Int range disable it.
            // So the `?: 0` fallback in onClick is never what gets sent.
            Button(
                onClick = {
                    operationsViewModel.adjustPetAsset(
                        targetCoupleId = targetCoupleId.value,
                        targetUserId = targetUserId.value,
                        targetRoleType = targetRoleType.value,
                        deltaCoins = deltaCoins.value.toIntOrNull()?.takeIf { it != 0 } ?: 0,
                        reason = reason.value
                    )
                },
                enabled = !state.busy && deltaCoins.value.toIntOrNull()?.takeIf { it != 0 } != null,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = romanticPink)
            ) {
                Text("提交资产调整", fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

@Composable
private fun RareRuleCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF111111))
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("稀有发放规则", fontWeight = FontWeight.ExtraBold, color = textPrimary)
            Text("稀有小象和稀有恐龙只能由管理员发放；普通免费发放只给小仓鼠、猫咪、小熊猫和小狐狸。")
        }
    }
}

/**
 * The whole card is the click target. highlighted only changes the container and title colours.
 */
@Composable
private fun RarePetGrantRow(
    title: String,
    subtitle: String,
    highlighted: Boolean,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = Color(if (highlighted) 0xFF1F1F1F else 0xFF111111)
        ),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(
                text = title,
                color = if (highlighted) romanticPinkDark else textPrimary,
                fontWeight = FontWeight.ExtraBold
            )
            Text(subtitle, color = textSecondary, fontSize = 13.sp)
        }
    }
}

@Composable
fun AdminHomePage(
    summary: AdminDashboardSummary,
    title: String,
    subtitle: String,
    highlighted: Boolean
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(
            containerColor = cardWhite
        ),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // highlighted switches the pill between the yellow scheme and the neutral card scheme.
            StatusPill("今日建议", if (highlighted) yellowSoft else cardLight, if (highlighted) Color(0xFF8A610E) else textSecondary)
            Text(title, color = textPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
            Text(subtitle, color = textSecondary, fontSize = 13.sp)
            HorizontalDivider(color = borderColor)
            AdminMetricRow("游戏币余额", "${summary.totalGameCoins} 枚")
            AdminMetricRow("心愿单项目", summary.wishCount.toString())
            AdminMetricRow("约会记录", summary.checkinCount.toString())
            AdminMetricRow("最近捕捉记录", summary.petEncounterCount.toString())
            // The distribution is shown as female then male pet counts from the summary.
            AdminMetricRow("角色分布", "${summary.femalePetCount} 只女频 / ${summary.malePetCount} 只男频")
        }
    }
}
