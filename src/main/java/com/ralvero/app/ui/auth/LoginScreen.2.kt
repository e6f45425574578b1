package com.ralvero.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.PasswordResetUiState

@Composable
private fun PasswordResetDialog(
    state: PasswordResetUiState,
    initialToken: String?,
    onDismiss: () -> Unit,
    onRequest: (String) -> Unit,
    onResetCode: (String, String, String, String) -> Unit,
    onResetToken: (String, String, String) -> Unit
) {
    // Legacy mode applies only when a non-blank token was passed in. It skips the request step and
    // never asks for the account or a code.
    val legacyTokenFlow = initialToken?.isNotBlank() == true
    // Keyed on initialToken, so a different incoming token resets the step and token field. The
    // other fields keep their text.
    var step by remember(initialToken) { mutableIntStateOf(if (legacyTokenFlow) 2 else 1) }
    var accountOrEmail by remember { mutableStateOf("") }
    var token by remember(initialToken) { mutableStateOf(initialToken.orEmpty()) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }

    // Switch to the reset step once a code has been sent.
    LaunchedEffect(state.message, state.completed) {
        // Completed is excluded, so the final message does not drag the dialog back to step 2. The
        // effect reruns only when message or completed change.
        if (state.message != null && !state.completed) step = 2
    }

    AlertDialog(
        onDismissRequest = { if (!state.isLoading) onDismiss() },
        confirmButton = {
            val confirmEnabled = when {
                state.isLoading -> false
                step == 1 -> accountOrEmail.isNotBlank()
                // The upper bound of 12..16 always holds because the fields truncate at 16, so
                // only the 12-character minimum can disable the button.
                legacyTokenFlow -> token.isNotBlank() && password.length in 12..16 && confirmPassword.length in 12..16
                else -> accountOrEmail.isNotBlank() && code.length == 6 && password.length in 12..16 && confirmPassword.length in 12..16
            }
            TextButton(
                onClick = {
                    if (step == 1) {
                        // This does not change the step; step 2 follows from the LaunchedEffect
                        // when the state gains a message.
                        onRequest(accountOrEmail)
                    } else if (legacyTokenFlow) {
                        onResetToken(token, password, confirmPassword)
                    } else {
                        // Reuses the account entered at step 1, since that field is hidden at step
                        // 2.
                        onResetCode(accountOrEmail, code, password, confirmPassword)
                    }
                },
                enabled = confirmEnabled
            ) {
                Text(
                    when {
                        // Order sets priority: loading overrides completed, which overrides a
                        // pending message, before the step decides.
                        state.isLoading -> "\u5904\u7406\u4e2d"
                        state.completed -> "\u8fd4\u56de\u767b\u5f55"
                        state.message != null -> "\u91cd\u65b0\u53d1\u9001"
                        step == 1 -> "\u53d1\u9001\u9a8c\u8bc1\u7801"
                        else -> "\u91cd\u7f6e\u5bc6\u7801"
                    }
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !state.isLoading) {
                Text(if (state.completed) "\u5b8c\u6210" else "\u53d6\u6d88")
            }
        },
        title = { Text(if (step == 1) "\u627e\u56de\u5bc6\u7801" else "\u8bbe\u7f6e\u65b0\u5bc6\u7801") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (step == 1) {
                    Text(
                        text = "\u8f93\u5165\u5df2\u7ed1\u5b9a\u7684\u8d26\u53f7\u6216\u90ae\u7bb1\uff0c\u7cfb\u7edf\u4f1a\u5411\u7ed1\u5b9a\u90ae\u7bb1\u53d1\u9001 6 \u4f4d\u9a8c\u8bc1\u7801\u3002",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    OutlinedTextField(
                        value = accountOrEmail,
                        onValueChange = { accountOrEmail = it },
                        label = { Text("\u8d26\u53f7\u6216\u90ae\u7bb1") },
                        singleLine = true,
                        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Email)
                    )
                } else {
                    Text(
                        text = if (legacyTokenFlow) {
                            "\u5df2\u4ece\u65e7\u7248\u91cd\u7f6e\u94fe\u63a5\u8fdb\u5165 APP\uff0c\u8bf7\u8bbe\u7f6e 12\u201316 \u4f4d\u65b0\u5bc6\u7801\u3002"
                        } else {
                            "\u8bf7\u8f93\u5165\u90ae\u7bb1\u4e2d\u7684 6 \u4f4d\u9a8c\u8bc1\u7801\u548c 12\u201316 \u4f4d\u65b0\u5bc6\u7801\u3002\u91cd\u7f6e\u540e\u6240\u6709\u5df2\u767b\u5f55\u8bbe\u5907\u90fd\u4f1a\u9000\u51fa\u3002"
                        },
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (legacyTokenFlow) {
                        OutlinedTextField(
                            value = token,
                            onValueChange = { token = it.trim() },
                            label = { Text("\u65e7\u7248 APP \u91cd\u7f6e\u8bc1\u660e") },
                            singleLine = true
                        )
                    } else {
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.filter(Char::isDigit).take(6) },
                            label = { Text("6 \u4f4d\u9a8c\u8bc1\u7801") },
                            singleLine = true,
                            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                        )
                    }
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it.take(16) },
                        label = { Text("\u65b0\u5bc6\u7801\uff0812\u201316 \u4f4d\uff09") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation()
                    )
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it.take(16) },
                        label = { Text("\u786e\u8ba4\u65b0\u5bc6\u7801") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation()
                    )
                }

                // The error and message are independent and can both show at once.
                state.error?.let {
                    Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall)
                }
                state.message?.let {
                    Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}
