/*
 * Draws an account-and-privacy card inside a lazy list item, with fixed notices, the latest
 * password-change and account-deletion feedback, and two buttons. Status comes from the injected
 * State handles and is read during composition, so the card recomposes whenever the view model
 * publishes new values. The password button only sets the shared showPasswordDialog flag, so the
 * dialog itself is opened by whatever composable observes that flag. The deletion button calls the
 * view model directly. Each button is disabled while its matching state reports loading.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.AccountDeletionUiState
import com.ralvero.app.viewmodel.AuthViewModel
import com.ralvero.app.viewmodel.PasswordChangeUiState

/**
 * Stores State handles rather than plain values, so each read inside invoke subscribes the
 * composition to later updates.
 */
class ProfileTabAccountCard(
    private val authVM: AuthViewModel,
    private val passwordState: State<PasswordChangeUiState>,
    private val showPasswordDialog: MutableState<Boolean>,
    private val deletionState: State<AccountDeletionUiState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = cardWhite),
            border = CardDefaults.outlinedCardBorder(false)
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("账号与隐私", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Text("账号唯一且不可变；昵称不作强制要求。", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                Text("校园成长与陪伴平台，具体服务以学校官方发布为准。", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                Text("隐私政策、用户协议和社区规范请在官网查看；如需了解其他资料，请联系官网邮箱。", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                // message and error are checked separately, so a success line and an error line
                // can both show, or neither when both are null.
                passwordState.value.message?.let { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) }
                passwordState.value.error?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }
                // Remembered with no keys, this one lambda lives as long as the call site, which
                // works because it always writes to the same MutableState given at construction.
                val onShowPassword = remember { { showPasswordDialog.value = true } }
                // Disabled while a password change is loading, so the dialog cannot be reopened
                // during a request.
                OutlinedButton(onClick = onShowPassword, enabled = !passwordState.value.isLoading) { Text("修改密码") }
                deletionState.value.message?.let { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) }
                deletionState.value.error?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }
                // Keyed on authVM so that a different view model instance gets a fresh callback
                // instead of one bound to the old instance.
                val onCancelDeletion = remember(authVM) { { authVM.cancelAccountDeletion() } }
                OutlinedButton(onClick = onCancelDeletion, enabled = !deletionState.value.isLoading) { Text("取消注销申请") }
            }
        }
    }
}
