package com.ralvero.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ralvero.app.ui.theme.errorRed

// Earlier version of the forced initial password dialog of LoginScreen.kt. LoginScreen uses the
// fuller one there, which also asks for the temporary password; this one stays file-private.
@Composable
private fun ForcedInitialPasswordDialog(
    isLoading: Boolean,
    error: String?,
    onSubmit: (String, String) -> Unit
) {
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Only lengths are checked here. Input is already capped at 16 by truncation, so the real
    // limit is the 12-character minimum on both fields.
    val canSubmit = !isLoading && newPassword.length in 12..16 && confirmPassword.length in 12..16

    AlertDialog(
        // The dialog cannot be dismissed until the password is changed.
        onDismissRequest = {},
        title = { Text("更换初始登录密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("该账号由管理员初始化。完成密码修改后，所有初始会话会失效，请使用新密码重新登录。")
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it.take(16) },
                    label = { Text("新密码（12-16 位）") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                OutlinedTextField(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it.take(16) },
                    label = { Text("确认新密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                error?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSubmit(newPassword, confirmPassword) },
                enabled = canSubmit
            ) {
                // While loading, the spinner replaces the label, and canSubmit keeps the button
                // disabled.
                if (isLoading) CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                else Text("修改并重新登录")
            }
        }
    )
}
