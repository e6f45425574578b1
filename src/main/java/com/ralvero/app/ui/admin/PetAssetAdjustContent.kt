/*
 * A card form for a manual coin adjustment that passes the typed values to OperationsViewModel
 * when Submit is pressed. The delta text controls both whether the button is enabled and what
 * value is sent: it must parse to a non-zero Int, and the workspace must not be loading.
 * adjustPetAsset then splits the signed delta for adjustWallet, so -50 becomes DEDUCT with amount
 * 50 and 100 becomes ADD with amount 100. Submit clears nothing, and the fields keep their text
 * until the composable leaves composition.
 */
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
 * Form for a manual coin adjustment. Every field is local text state until Submit.
 *
 * The pet-asset section in its earlier inline form; the page renders the public PetAssetAdminContent (card
 * body PetAssetAdminCardContent).
 */
@Composable
private fun PetAssetAdjustContent(state: AdminWorkspaceUiState, operationsViewModel: OperationsViewModel) {
    // The values are held with remember rather than rememberSaveable. They survive recomposition,
    // but they are rebuilt with the defaults below when the composable re-enters composition or
    // the activity is recreated.
    val targetCoupleId = remember { mutableStateOf("") }
    val targetUserId = remember { mutableStateOf("") }
    val targetRoleType = remember { mutableStateOf("") }
    // The delta starts as "100", so the button is enabled from the first frame unless
    // state.isLoading is true. The reason starts with a preset text that the admin can overwrite,
    // and it is sent as typed, even if blank.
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
            OutlinedTextField(
                value = targetRoleType.value,
                onValueChange = { targetRoleType.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("角色 ID 或模板 ID，留空则调整全部角色") },
                singleLine = true
            )
            // Any characters can be typed here. The text is judged only when the button's enabled
            // flag and the click handler parse it.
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
            // Delta text that is empty, non-numeric, zero or out of Int range, such as
            // "3000000000", makes toIntOrNull plus takeIf yield null and keeps the button
            // disabled. So the ?: 0 fallback in onClick is not reached from a valid tap, while
            // "-50" enables the button and is sent as -50. The couple id and role type are read
            // exactly as typed, including when empty.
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
                enabled = !state.isLoading && deltaCoins.value.toIntOrNull()?.takeIf { it != 0 } != null,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = romanticPink)
            ) {
                Text("提交资产调整", fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/**
 * The adjustment call of the form, sent through adjustWallet: a positive count adds coins to the
 * user's wallet, a negative one deducts them. Wallets belong to users, so the couple id and the
 * role type are not sent.
 */
private fun OperationsViewModel.adjustPetAsset(
    targetCoupleId: String,
    targetUserId: String,
    targetRoleType: String,
    deltaCoins: Int,
    reason: String,
) = adjustWallet(
    userId = targetUserId,
    action = if (deltaCoins < 0) "DEDUCT" else "ADD",
    amount = kotlin.math.abs(deltaCoins),
    reason = reason,
)
