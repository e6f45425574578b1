package com.ralvero.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.viewmodel.EmailBindingUiState
import com.ralvero.app.viewmodel.PasswordResetUiState

// Earlier versions of the password reset and email binding dialogs of LoginScreen.kt. LoginScreen
// uses the fuller ones there; these stay file-private.
@Composable
private fun PasswordResetDialog(
    state: PasswordResetUiState,
    prefilledAccount: String?,
    onDismiss: () -> Unit,
    onRequest: (String) -> Unit,
    onConfirmCode: (String, String, String, String) -> Unit,
    onConfirmToken: (String, String, String) -> Unit
) {
    // Keyed on prefilledAccount, so a new prefilled value resets the field. A prefilled account
    // also keeps the field disabled.
    var account by remember(prefilledAccount) { mutableStateOf(prefilledAccount ?: "") }
    var code by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("code") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var verifyToken by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    // requestSubmitted splits the dialog into two phases. Before it, only the account is editable
    // and the button sends a request. After it, the account is locked and the code, token and
    // password fields open.
    val completed = state.message != null
    // A mismatch counts only when both fields have text, so an empty confirmation never shows the
    // error.
    val passwordMismatch = newPassword.isNotEmpty() && confirmPassword.isNotEmpty() && newPassword != confirmPassword
    // Back presses and outside taps are ignored while a request is loading, so the dialog cannot
    // close mid-request.
    AlertDialog(
        onDismissRequest = {
            if (!state.isLoading) onDismiss()
        },
        title = { Text("\u91cd\u7f6e\u5bc6\u7801") },
        text = {
            Column {
                OutlinedTextField(
                    value = account,
                    onValueChange = { account = it },
                    singleLine = true,
                    enabled = prefilledAccount.isNullOrBlank() && !completed && !state.isLoading,
                    label = { Text("\u5b66\u53f7/\u8d26\u53f7") },
                    modifier = Modifier.fillMaxWidth()
                )
                // Trimmed and uppercased on every keystroke, so the case and surrounding spaces of
                // the typed code never reach the request.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.trim().uppercase() },
                    singleLine = true,
                    enabled = completed && !state.isLoading && !state.completed,
                    label = { Text("\u90ae\u7bb1\u9a8c\u8bc1\u7801") },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(999.dp))
                        .background(MaterialTheme.colorScheme.background)
                        .padding(4.dp)
                ) {
                    // Two-segment toggle between "code" and "token". Switching clears the token
                    // and both new passwords but keeps the code. The toggle is locked while
                    // loading and after a reset has gone through, so the submitted values cannot
                    // be swapped.
                    listOf("code" to "\u9a8c\u8bc1\u7801", "token" to "\u9a8c\u8bc1\u7801\u4e32").forEach { (value, label) ->
                        Box(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(999.dp))
                                .background(if (mode == value) brandGreen else Color.Transparent)
                                .clickable(enabled = !state.isLoading && !state.completed) {
                                    mode = value
                                    verifyToken = ""
                                    newPassword = ""
                                    confirmPassword = ""
                                }
                                .padding(vertical = 7.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(label, color = if (mode == value) Color.White else MaterialTheme.colorScheme.onSurface)
                        }
                    }
                }
                if (mode == "token") {
                    OutlinedTextField(
                        value = verifyToken,
                        onValueChange = { verifyToken = it.trim() },
                        singleLine = true,
                        enabled = completed && !state.isLoading && !state.completed,
                        label = { Text("\u90ae\u7bb1\u9a8c\u8bc1\u7801\u4e32") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    singleLine = true,
                    enabled = completed && !state.isLoading && !state.completed,
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { showPassword = !showPassword }) {
                            Icon(
                                if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = if (showPassword) "\u9690\u85cf" else "\u663e\u793a"
                            )
                        }
                    },
                    label = { Text("\u65b0\u5bc6\u7801\uFF0812-16 \u4f4d\uFF09") },
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it },
                    singleLine = true,
                    isError = passwordMismatch,
                    enabled = completed && !state.isLoading && !state.completed,
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    label = { Text("\u786e\u8ba4\u65b0\u5bc6\u7801") },
                    supportingText = { if (passwordMismatch) Text("\u4e24\u6b21\u65b0\u5bc6\u7801\u4e0d\u4e00\u81f4") },
                    modifier = Modifier.fillMaxWidth()
                )
                if (state.message != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(state.message!!, color = successGreen, style = MaterialTheme.typography.bodySmall)
                }
                if (state.error != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(state.error!!, color = errorRed, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    when {
                        // The first matching branch wins. After a successful reset the button only
                        // closes the dialog. Code mode sends the account, code and both passwords.
                        // Token mode sends no account, only the token and both passwords. Before a
                        // request has been made, the button sends the request for the account.
                        state.completed -> onDismiss()
                        completed && mode == "code" -> onConfirmCode(account, code, newPassword, confirmPassword)
                        completed -> onConfirmToken(verifyToken, newPassword, confirmPassword)
                        else -> onRequest(account)
                    }
                },
                enabled = !state.isLoading && (
                    if (state.completed) true
                    else if (completed && mode == "code") {
                        // Code mode needs the account, the code, a new password of 12 or more
                        // characters and no mismatch. An 11-character password keeps the button
                        // disabled.
                        account.isNotBlank() && code.isNotBlank() && newPassword.length >= 12 && !passwordMismatch
                    } else if (completed) {
                        // Token mode ignores the account field and checks the token instead.
                        verifyToken.isNotBlank() && newPassword.length >= 12 && !passwordMismatch
                    } else account.isNotBlank()
                )
            ) {
                // The label follows the same precedence as the click handler, with loading shown
                // first.
                Text(
                    if (state.isLoading) "\u5904\u7406\u4e2d..."
                    else if (state.completed) "\u8fd4\u56de\u767b\u5f55"
                    else if (completed) "\u786e\u8ba4\u91cd\u7f6e" else "\u53d1\u9001\u90ae\u7bb1\u9a8c\u8bc1\u7801"
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !state.isLoading) {
                // After a successful reset this button and the confirm button both only close the
                // dialog.
                Text(if (state.completed) "\u8fd4\u56de\u767b\u5f55" else "\u53d6\u6d88")
            }
        }
    )
}

@Composable
private fun EmailBindingDialog(
    state: EmailBindingUiState,
    prefilledAccount: String?,
    loginAccount: String,
    loginPassword: String,
    onDismiss: () -> Unit,
    onRequest: (String, String, String) -> Unit,
    onConfirmToken: (String) -> Unit,
    onConfirmCode: (String, String) -> Unit,
    onClearNotice: () -> Unit
) {
    // Starts from the prefilled account, or else from whatever is in the login form. A change to
    // either key recreates this state and discards edits made in the dialog.
    var account by remember(prefilledAccount, loginAccount) {
        mutableStateOf(prefilledAccount ?: loginAccount)
    }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("code") }
    // The dialog switches to the confirm phase when a request was submitted, when the email is
    // already bound, or when any non-blank message arrives. Any server message therefore locks the
    // account and email fields and unlocks the code field.
    val completed = state.codeSent || state.completed || !state.message.isNullOrBlank()
    // Dismissal is blocked while loading. Otherwise the dialog closes and its notice is cleared,
    // so reopening starts without the old result.
    AlertDialog(
        onDismissRequest = {
            if (!state.isLoading) {
                onDismiss()
                onClearNotice()
            }
        },
        title = { Text("绑定邮箱") },
        text = {
            Column {
                OutlinedTextField(
                    value = account,
                    onValueChange = { account = it },
                    singleLine = true,
                    enabled = (prefilledAccount.isNullOrBlank()) && !completed && !state.isLoading,
                    label = { Text("学号/账号") },
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it.trim() },
                    singleLine = true,
                    enabled = !completed && !state.isLoading,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    label = { Text("邮箱") },
                    modifier = Modifier.fillMaxWidth()
                )
                // One field serves both modes: in token mode its text goes to onConfirmToken,
                // otherwise to onConfirmCode with the account. It is trimmed and uppercased on
                // every keystroke, and it stays editable only until the email is bound.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.trim().uppercase() },
                    singleLine = true,
                    enabled = completed && !state.isLoading && !state.completed,
                    label = { Text("验证码") },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(999.dp))
                        .background(MaterialTheme.colorScheme.background)
                        .padding(4.dp)
                ) {
                    listOf("code" to "验证码", "token" to "验证码串").forEach { (value, label) ->
                        Box(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(999.dp))
                                .background(if (mode == value) brandGreen else Color.Transparent)
                                .clickable(enabled = !state.isLoading) {
                                    // Clearing the code on a mode switch keeps text entered as a
                                    // code from being sent as a token, and the reverse.
                                    mode = value
                                    code = ""
                                }
                                .padding(vertical = 7.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(label, color = if (mode == value) Color.White else MaterialTheme.colorScheme.onSurface)
                        }
                    }
                }
                // Any non-blank message also moves the dialog into its confirm phase, as computed
                // in completed.
                if (!state.message.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(state.message!!, color = successGreen, style = MaterialTheme.typography.bodySmall)
                }
                if (state.error != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(state.error!!, color = errorRed, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    when {
                        // Branch order matters: once the email is bound the button only closes the
                        // dialog. After a request it confirms with the code field, sent as a token
                        // or with the account depending on mode. Before that it sends the request.
                        // The request's third argument is the password typed on the main login
                        // form, since this dialog has no password field of its own. So the button
                        // stays disabled until that field has text, and a blank account here falls
                        // back to the login account.
                        state.completed -> onDismiss()
                        completed -> if (mode == "token") onConfirmToken(code) else onConfirmCode(account, code)
                        else -> onRequest(account.ifBlank { loginAccount }, email, loginPassword)
                    }
                },
                enabled = !state.isLoading && (
                    if (state.completed) true
                    else if (completed) code.isNotBlank()
                    else account.ifBlank { loginAccount }.isNotBlank() && email.isNotBlank() && loginPassword.isNotBlank()
                )
            ) {
                // The label follows the same precedence as the click handler: loading first, then
                // bound, then confirm, then request.
                Text(if (state.isLoading) "处理中..." else if (state.completed) "关闭" else if (completed) "确认绑定" else "发送验证码")
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    onClearNotice()
                },
                enabled = !state.isLoading
            ) { Text(if (state.completed) "返回登录" else "取消") }
        }
    )
}
