/*
 * Renders a pet companion panel from a student UI state snapshot: a title, an animated pet stage,
 * the pet's name and stats, interaction buttons, motion-mode chips, a health bar with a label,
 * recent interactions and a shop button. The caller supplies three mutable state holders: the
 * current action, an action version and the motion mode. These are the only state the panel
 * writes. The stage reads them, and the stage tap, the action buttons and the chips write them.
 * Interactions are forwarded to the view model's interactWithPet, while the rest of the panel only
 * reads the state object, and whether the selected avatar's rarity equals "RARE" switches nearly
 * every color.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.data.remote.RemotePetAvatar
import com.ralvero.app.ui.pet.AnimatedPetStage
import com.ralvero.app.ui.pet.PetMotionMode
import com.ralvero.app.ui.theme.campusYellow
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.darkGreen
import com.ralvero.app.ui.theme.textPrimary
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.ui.theme.brandTeal
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.deepGreen
import com.ralvero.app.viewmodel.StudentUiState
import com.ralvero.app.viewmodel.StudentViewModel

/**
 * Holds no state of its own; the MutableState and MutableLongState holders belong to the caller,
 * so their values outlive each recomposition of this panel and are shared with wherever else the
 * caller reads them.
 */
internal class PetCompanionTabContentColumn(
    private val selectedAvatar: RemotePetAvatar?,
    private val state: StudentUiState,
    private val stageSpeciesCode: String,
    private val viewModel: StudentViewModel,
    private val onNavigateToShop: () -> Unit,
    private val petAction: MutableState<String>,
    private val petActionVersion: MutableLongState,
    private val motionMode: MutableState<PetMotionMode>,
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called inside a Column scope; it
     * still emits its own nested Column rather than placing children directly in the receiver.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title text and its color both flip on the rare check; a null selectedAvatar
            // counts as not rare.
            Text(
                text = if (selectedAvatar?.rarity == "RARE") "✦ 神话萌伴" else "我的萌伴",
                color = if (selectedAvatar?.rarity == "RARE") campusYellow else darkGreen,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            // Equipped items and health fall back to an empty map and "HEALTHY" when there is no
            // remote pet. Tapping the stage sets the action to "PET_HEAD" and bumps the version,
            // but it does not call the view model, unlike the PET_HEAD button below.
            AnimatedPetStage(
                speciesCode = stageSpeciesCode,
                equipped = state.remotePet?.equippedItems ?: emptyMap(),
                modifier = Modifier.fillMaxWidth(),
                action = petAction.value,
                actionVersion = petActionVersion.longValue,
                mode = motionMode.value,
                health = state.remotePet?.healthState ?: "HEALTHY",
                clickable = true,
                onClick = {
                    petAction.value = "PET_HEAD"
                    petActionVersion.longValue = petActionVersion.longValue + 1
                }
            )
            // The name falls back in order: avatar species name, remote pet name, local pet
            // nickname, then the fixed default; with no avatar and no remote pet but a local
            // nickname, the nickname is shown.
            Text(
                text = selectedAvatar?.speciesName ?: state.remotePet?.name ?: state.pet?.nickname ?: "校园萌伴",
                color = if (selectedAvatar?.rarity == "RARE") cardWhite else textPrimary,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            // Without a remote pet this line reads as level 1 with 0 experience and 0 intimacy.
            Text(
                text = "Lv.${state.remotePet?.level ?: 1} · ${state.remotePet?.exp ?: 0} 经验 · ${state.remotePet?.intimacy ?: 0} 亲密度",
                color = if (selectedAvatar?.rarity == "RARE") cardWhite.copy(alpha = 0.82f) else textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            // While petInteractionMessage is non-null it replaces the daily interaction count line
            // entirely.
            Text(
                text = state.petInteractionMessage ?: "今日互动 ${state.remotePet?.todayInteractionCount ?: 0} 次",
                color = if (selectedAvatar?.rarity == "RARE") campusYellow else brandTeal,
                style = MaterialTheme.typography.bodySmall
            )
            // The four items differ only in title, badge text and action type; each passes the
            // same interactWithPet reference and the same callback that stores the action and
            // increments the version counter.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item { 
                    // Incrementing the version on every action gives the stage a new actionVersion
                    // even when the same action string is chosen twice in a row, since storing an
                    // equal string alone leaves petAction unchanged.
                    PetActionButton(
                        title = "摸摸头",
                        actionText = "+5",
                        actionType = "PET_HEAD",
                        onPetHead = viewModel::interactWithPet,
                        onPetActionChanged = {
                            petAction.value = it
                            petActionVersion.longValue = petActionVersion.longValue + 1
                        },
                        isRare = selectedAvatar?.rarity == "RARE"
                    ) 
                }
                item { 
                    PetActionButton(
                        title = "打招呼",
                        actionText = "+行为分",
                        actionType = "GREET",
                        onPetHead = viewModel::interactWithPet,
                        onPetActionChanged = {
                            petAction.value = it
                            petActionVersion.longValue = petActionVersion.longValue + 1
                        },
                        isRare = selectedAvatar?.rarity == "RARE"
                    ) 
                }
                item { 
                    PetActionButton(
                        title = "一起学习",
                        actionText = "今日最多",
                        actionType = "STUDY_TOGETHER",
                        onPetHead = viewModel::interactWithPet,
                        onPetActionChanged = {
                            petAction.value = it
                            petActionVersion.longValue = petActionVersion.longValue + 1
                        },
                        isRare = selectedAvatar?.rarity == "RARE"
                    ) 
                }
                item { 
                    PetActionButton(
                        title = "陪伴打卡",
                        actionText = "固定陪伴",
                        actionType = "COMPANION_CHECKIN",
                        onPetHead = viewModel::interactWithPet,
                        onPetActionChanged = {
                            petAction.value = it
                            petActionVersion.longValue = petActionVersion.longValue + 1
                        },
                        isRare = selectedAvatar?.rarity == "RARE"
                    ) 
                }
            }
            // Selecting a chip writes its mode into motionMode, the same holder passed to the
            // stage as mode, so only the chip equal to the current value shows as selected.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                listOf(
                    PetMotionMode.STANDARD to "标准动效",
                    PetMotionMode.LIGHT to "轻量",
                    PetMotionMode.OFF to "关闭"
                ).forEach { (mode, label) ->
                    FilterChip(
                        selected = motionMode.value == mode,
                        onClick = { motionMode.value = mode },
                        label = { Text(label) }
                    )
                }
            }
            // Health is clamped to 0..100 and scaled to a fraction: 45 gives 0.45, 130 gives 1.0,
            // and a negative value or a missing pet gives 0.
            LinearProgressIndicator(
                progress = { (state.remotePet?.health ?: 0).coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth().height(8.dp),
                color = if (selectedAvatar?.rarity == "RARE") campusYellow else brandGreen,
                trackColor = if (selectedAvatar?.rarity == "RARE") Color.White.copy(alpha = 0.18f) else cardWhite
            )
            // 展示健康状态
            val healthLabel = when (state.remotePet?.healthState) {
                "WEAK" -> "健康状态：虚弱"
                "SICK" -> "健康状态：生病"
                "TIRED" -> "健康状态：疲惫"
                "SERIOUSLY_SICK" -> "健康状态：重病，需要休息与照顾"
                else -> "健康状态：良好"
            }
            // The label follows healthState; any value not listed above, including null and
            // "HEALTHY", reads as good health.
            Text(
                text = healthLabel,
                color = if (selectedAvatar?.rarity == "RARE") cardWhite.copy(alpha = 0.78f) else textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
            // Show last 3 interactions with readable names
            state.remotePet?.recentInteractions?.takeIf { it.isNotEmpty() }?.let { interactions ->
                val interactionText = interactions.take(3).joinToString(" · ") { interaction ->
                    when (interaction.actionType) {
                        "PET_HEAD" -> "摸摸头"
                        "GREET" -> "打招呼"
                        "STUDY_TOGETHER" -> "一起学习"
                        else -> "陪伴打卡"
                    }
                }
                // Only the first three entries are shown, and any action type other than the three
                // named ones is labeled as companion check-in; the whole line is omitted when the
                // list is null or empty.
                Text(
                    text = "最近互动：$interactionText",
                    color = if (selectedAvatar?.rarity == "RARE") cardWhite.copy(alpha = 0.72f) else textSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Only invokes the caller's navigation lambda; in rare mode the button is yellow with
            // deep green text instead of teal with white text.
            Button(
                onClick = { onNavigateToShop() },
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selectedAvatar?.rarity == "RARE") campusYellow else brandTeal,
                    contentColor = if (selectedAvatar?.rarity == "RARE") deepGreen else cardWhite
                )
            ) { Text("查看商店") }
        }
    }

}
