package com.ralvero.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.EmailBindingUiState
import kotlinx.coroutines.delay

@Composable
private fun EmailBindingDialog(
    state: EmailBindingUiState,
    verificationToken: String?,
    currentUsername: String,
    currentPassword: String,
    onDismiss: () -> Unit,
    onBind: (String, String, String) -> Unit,
    onVerify: (String) -> Unit,
    onVerifyCode: (String, String) -> Unit,
    onModifyEmail: () -> Unit,
) {
    val hasToken = !verificationToken.isNullOrBlank()
    // Keyed on verificationToken so a newly arrived link token replaces whatever the user typed.
    // Edits are trimmed.
    var token by remember(verificationToken) { mutableStateOf(verificationToken.orEmpty()) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var resendSeconds by remember { mutableIntStateOf(0) }
    // The code stage is entered either from an email link token or once the server reports a code
    // was sent. The token path takes precedence in every branch below.
    val codeStage = hasToken || state.codeSent
    // Counts down the resend cooldown once a code has been sent (not for link-based verification).
    LaunchedEffect(codeStage, state.completed) {
        // No cooldown applies to link tokens or after completion. A change of either key cancels
        // the running loop and reevaluates.
        if (!codeStage || hasToken || state.completed) return@LaunchedEffect
        // This is a 60-second cooldown. For example, the button shows "60s" right after sending
        // and enables again once it reaches 0.
        resendSeconds = 60
        while (resendSeconds > 0) {
            delay(1_000)
            resendSeconds -= 1
        }
    }
    // Outside taps cannot close the dialog while a request is in flight.
    AlertDialog(
        onDismissRequest = { if (!state.isLoading) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    when {
                        // Once completed, confirm only closes the dialog and never calls bind or
                        // verify again.
                        state.completed -> onDismiss()
                        codeStage -> {
                            if (hasToken) onVerify(token) else onVerifyCode(currentUsername, code)
                        }
                        else -> onBind(currentUsername, currentPassword, email)
                    }
                },
                enabled = !state.isLoading &&
                    (state.completed || if (codeStage) {
                        // The filter below only admits digits, so a length of 6 means a complete
                        // code.
                        if (hasToken) token.isNotBlank() else currentUsername.isNotBlank() && code.length == 6
                    } else {
                        // The "@" check is the only format check on the email before binding.
                        currentUsername.isNotBlank() && currentPassword.isNotBlank() && email.contains("@")
                    }),
            ) { Text(when {
                state.completed -> "完成"
                state.isLoading -> "处理中..."
                codeStage -> "验证邮箱"
                else -> "发送验证邮件"
            }) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !state.isLoading) {
                Text(if (state.completed) "稍后" else "取消")
            }
        },
        title = { Text(if (codeStage) "验证邮箱" else "绑定邮箱") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (codeStage) {
                    Text(
                        if (hasToken) "已从验证邮件进入原生 App，确认后完成邮箱验证。" else "验证码已发送至邮箱，请输入 6 位验证码完成绑定。",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (hasToken) {
                        OutlinedTextField(token, { token = it.trim() }, label = { Text("验证令牌") }, singleLine = true)
                    } else {
                        Text("验证码已发送至 ${maskEmail(email)}", style = MaterialTheme.typography.bodyMedium)
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.filter(Char::isDigit).take(6) },
                            label = { Text("6 位验证码") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            singleLine = true,
                        )
                        // Resending reuses the bind call with the same credentials and email. It
                        // stays disabled until the cooldown ends.
                        TextButton(
                            onClick = { onBind(currentUsername, currentPassword, email) },
                            enabled = !state.isLoading && resendSeconds == 0 && currentUsername.isNotBlank() &&
                                currentPassword.isNotBlank() && email.contains("@"),
                        ) { Text(if (resendSeconds > 0) "${resendSeconds}s 后重新发送" else "重新发送验证码") }
                        // Clearing the cooldown keeps the form from inheriting a stale countdown.
                        // The email itself is kept so the bind form is prefilled.
                        TextButton(
                            onClick = {
                                code = ""
                                resendSeconds = 0
                                onModifyEmail()
                            },
                            enabled = !state.isLoading,
                        ) { Text("修改邮箱") }
                    }
                } else {
                    Text("为保护账号，先用当前账号和密码确认身份。验证成功前不会创建登录会话。", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it.trim() },
                        label = { Text("邮箱地址") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                    if (currentUsername.isBlank() || currentPassword.isBlank()) {
                        Text("请先在登录页填写账号和当前密码，再发送验证邮件。", color = errorRed, style = MaterialTheme.typography.bodySmall)
                    }
                }
                state.error?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }
                state.message?.let { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}
