/*
 * Renders an admin card where a member is found by search and picked, and then becomes the target
 * of either a rare pet grant or revoke or a coin balance change sent to OperationsViewModel. Every
 * input and selection lives in MutableState holders passed in by the caller, so their values
 * persist across this composable's recompositions. Results come back only through
 * AdminWorkspaceUiState: search targets, the species list, message, error and isLoading. The pet
 * buttons and the coin buttons read the same selectedUserId, so one pick drives both sections.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteMemberProfile
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

/** Card body for granting rare pets and adjusting member coin balances. */
@Composable
internal fun ColumnScope.PetAssetAdminCardContent(
    state: AdminWorkspaceUiState,
    model: OperationsViewModel,
    query: MutableState<String>,
    selectedUserId: MutableState<String>,
    selectedSpeciesId: MutableState<String>,
    coinAmountText: MutableState<String>,
    coinReason: MutableState<String>,
) {
    // The card adds its own 16dp inner padding and spaces every child 12dp apart.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "宠物与虚拟资产管理",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "基础宠物：小狗、小猫、小鸡、小鸭、小猪、小牛、小兔，可通过注册/任务/活动获得。稀有神话宠物只允许管理员发放，不进入商城售卖。",
            color = textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        RareRuleCard()

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An edit that would push the query past 40 characters is dropped whole rather than
            // cut down. Pasting 50 characters leaves the previous text unchanged.
            OutlinedTextField(
                value = query.value,
                onValueChange = { next: String -> if (next.length <= 40) query.value = next },
                modifier = Modifier.weight(1f),
                label = { Text("搜索成员") },
                singleLine = true,
            )
            // The button needs at least 2 non-blank characters, but the query is passed as typed,
            // including surrounding spaces. A new search drops the earlier pick, so no action goes
            // to a member its results may no longer show.
            Button(
                onClick = {
                    selectedUserId.value = ""
                    model.searchPetGrantTargets(query.value)
                },
                enabled = query.value.trim().length >= 2,
                colors = ButtonDefaults.buttonColors(containerColor = brandGreen),
            ) {
                Text("搜索")
            }
        }

        // Chips are the only way to set selectedUserId. When the target list is empty the section
        // disappears, but a previously chosen id is cleared only by a new search.
        if (state.petGrantTargets.isNotEmpty()) {
            Text(
                text = "选择成员",
                color = textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
            // Only the first five targets get chips.
            for (item in state.petGrantTargets.take(5)) {
                // Tapping a selected chip assigns the same id again, so a chip can be switched to
                // another member but never deselected.
                FilterChip(
                    selected = selectedUserId.value == item.id,
                    onClick = { selectedUserId.value = item.id },
                    label = { PetAssetAdminContentChipLabel(item) },
                )
            }
        }

        Text(
            text = "选择稀有神话宠物",
            color = textSecondary,
            style = MaterialTheme.typography.labelMedium,
        )
        // The selectedSpeciesId value is left untouched here, so it can still hold an id picked
        // from an earlier species list.
        if (state.rarePetSpecies.isEmpty()) {
            EmptyAdminLine("暂无可发放的稀有宠物，请先运行宠物目录迁移/种子。")
        } else {
            for (item in state.rarePetSpecies) {
                // Only the row whose id equals the current selection is highlighted. Tapping a row
                // replaces the selection and does not toggle it.
                RarePetGrantRow(
                    title = item.name,
                    subtitle = item.description,
                    highlighted = selectedSpeciesId.value == item.id,
                    onClick = { selectedSpeciesId.value = item.id },
                )
            }
        }

        // Message and error are drawn independently, so both lines appear when both are non-null.
        state.message?.let { msg ->
            Text(
                text = msg,
                color = successGreen,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        state.error?.let { err ->
            Text(
                text = err,
                color = errorRed,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Grant and revoke share one enable rule, and both pass the two ids to the view model
        // exactly as stored. No grant or revoke can be sent while a request is loading.
        Button(
            onClick = { model.grantRarePet(selectedUserId.value, selectedSpeciesId.value) },
            enabled = selectedUserId.value.isNotBlank() && selectedSpeciesId.value.isNotBlank() && !state.isLoading,
            colors = ButtonDefaults.buttonColors(containerColor = brandGreen),
        ) {
            Text("发放")
        }
        OutlinedButton(
            onClick = { model.revokeRarePet(selectedUserId.value, selectedSpeciesId.value) },
            enabled = selectedUserId.value.isNotBlank() && selectedSpeciesId.value.isNotBlank() && !state.isLoading,
        ) {
            Text("收回")
        }

        HorizontalDivider()
        Text(
            text = "长理币调整",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = "仅超级管理员和学校管理员可执行；服务端会防止扣成负余额。",
            color = textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // After filtering and take(6), the largest possible text is 999999, which fits in an
            // Int. This means toIntOrNull returns null only for empty text. For example,
            // "12a34567" becomes "123456". Input of "0" or "000" parses to 0 and keeps both coin
            // buttons disabled.
            OutlinedTextField(
                value = coinAmountText.value,
                // Digits only, at most six of them
                onValueChange = { raw -> coinAmountText.value = raw.filter { it.isDigit() }.take(6) },
                modifier = Modifier.width(140.dp),
                label = { Text("数量") },
                singleLine = true,
            )
            // Like the query field, an edit longer than 120 characters is rejected entirely. The
            // two-character check on the buttons uses the trimmed reason, but the untrimmed text
            // is what gets sent.
            OutlinedTextField(
                value = coinReason.value,
                onValueChange = { next -> if (next.length <= 120) coinReason.value = next },
                modifier = Modifier.weight(1f),
                label = { Text("原因") },
                singleLine = true,
            )
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Adding and deducting differ only by the "ADD" or "DEDUCT" string, and the amount
            // sent is always positive. The enable rule requires a positive parsed amount, so the
            // ?: 0 fallback in onClick can only be reached when the button is disabled.
            Button(
                onClick = { model.adjustWallet(selectedUserId.value, "ADD", coinAmountText.value.toIntOrNull() ?: 0, coinReason.value) },
                enabled = selectedUserId.value.isNotBlank() &&
                        (coinAmountText.value.toIntOrNull() ?: 0) > 0 &&
                        coinReason.value.trim().length >= 2 &&
                        !state.isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = brandGreen),
            ) {
                Text("增加")
            }
            // This button mirrors the add button's rule exactly. Nothing on this side checks the
            // member's balance before a deduction.
            OutlinedButton(
                onClick = { model.adjustWallet(selectedUserId.value, "DEDUCT", coinAmountText.value.toIntOrNull() ?: 0, coinReason.value) },
                enabled = selectedUserId.value.isNotBlank() &&
                        (coinAmountText.value.toIntOrNull() ?: 0) > 0 &&
                        coinReason.value.trim().length >= 2 &&
                        !state.isLoading,
            ) {
                Text("扣除")
            }
        }
    }
}

/** Chip label of a member found by the search: name and class (or college, or role). */
@Composable
private fun PetAssetAdminContentChipLabel(item: RemoteMemberProfile) {
    // The text after the name falls back in order: className, then collegeName, then role. For
    // example, with no class and a college of "Science", the label reads "name · Science".
    Text("${item.displayName} · ${item.className ?: item.collegeName ?: item.role}")
}
