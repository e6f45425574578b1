package com.ralvero.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.brandGreenLight
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.ui.theme.textTertiary
import com.ralvero.app.viewmodel.AuthViewModel
import com.ralvero.app.viewmodel.EmailBindingUiState
import com.ralvero.app.viewmodel.PasswordResetUiState

// Login and registration screen; also hosts the forced initial password change,
// password reset and email binding dialogs.
@Composable
fun LoginScreen(
    prefillAccount: String? = null,
    prefillPassword: String? = null,
    onLoginSuccess: (String) -> Unit,
    model: AuthViewModel = hiltViewModel()
) {
    val loginState by model.loginState.collectAsState()
    val registerState by model.registerState.collectAsState()
    val passwordChangeState by model.passwordChangeState.collectAsState()
    val passwordResetState by model.passwordResetState.collectAsState()
    val emailBindingState by model.emailBindingState.collectAsState()

    var isRegister by remember { mutableStateOf(false) }
    // Starts with a preset prefix rather than empty, so the non-blank check in canSubmit passes
    // for this field until the user deletes the prefix.
    var regStudentId by remember { mutableStateOf("QCM") }
    var regEmail by remember { mutableStateOf("") }
    var regDisplayName by remember { mutableStateOf("") }
    var regRole by remember { mutableStateOf("STUDENT") }
    var loginAccount by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var privacyAccepted by remember { mutableStateOf(false) }
    var passwordVisible by remember { mutableStateOf(false) }
    // Opens the reset dialog on entry when an account is prefilled. Keying on prefillAccount
    // re-creates the flag, so a new prefilled value reopens the dialog after a dismissal.
    var showReset by remember(prefillAccount) { mutableStateOf(!prefillAccount.isNullOrBlank()) }
    var showEmailBinding by remember(prefillPassword) { mutableStateOf(!prefillPassword.isNullOrBlank()) }

    val isDark = isSystemInDarkTheme()
    // Keyed only on isSuccess, so this re-runs when that flag changes, not when mustChangePassword
    // alone changes. Navigation happens only for a successful login that needs no password change,
    // and it passes the role from the login state.
    LaunchedEffect(loginState.isSuccess) {
        if (loginState.isSuccess && !loginState.mustChangePassword) {
            onLoginSuccess(loginState.userRole)
        }
    }
    if (loginState.mustChangePassword) {
        // After submitting the change, the login form's password is cleared so the temporary
        // password does not stay in the field.
        ForcedInitialPasswordDialog(
            loading = passwordChangeState.isLoading,
            error = passwordChangeState.error,
            onSubmit = { current, next ->
                model.changeInitialPassword(current, next)
                password = ""
            },
        )
    }
    if (showReset) {
        PasswordResetDialog(
            state = passwordResetState,
            prefilledAccount = prefillAccount,
            onDismiss = {
                showReset = false
                model.clearPasswordResetNotice()
            },
            onRequest = model::requestPasswordReset,
            onConfirmCode = model::resetPasswordWithEmailCode,
            onConfirmToken = model::resetPasswordWithEmailToken
        )
    }
    if (showEmailBinding) {
        EmailBindingDialog(
            state = emailBindingState,
            prefilledAccount = prefillPassword,
            loginAccount = loginAccount,
            loginPassword = password,
            onDismiss = {
                showEmailBinding = false
                model.clearEmailBindingNotice()
            },
            onRequest = model::requestEmailBinding,
            onConfirmToken = model::verifyEmailToken,
            onConfirmCode = model::verifyEmailCode,
            onClearNotice = model::clearEmailBindingNotice
        )
    }
    // Opens the binding dialog when login fails with either email code. Since it is keyed on
    // errorCode, the same code arriving twice in a row without a change in between does not reopen
    // it.
    LaunchedEffect(loginState.errorCode) {
        if (loginState.errorCode == "EMAIL_BINDING_REQUIRED" || loginState.errorCode == "EMAIL_VERIFICATION_REQUIRED") {
            showEmailBinding = true
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    if (isDark) listOf(
                        Color(0xFF10182A),
                        Color(0xFF151329),
                        Color(0xFF201521)
                    ) else listOf(
                        Color(0xFFEAF1FF),
                        Color(0xFFF8F7FF),
                        Color(0xFFFFF4F8)
                    )
                )
            )
    ) {
        // Decorative circle: the corner radius is half the size (180dp with 90dp) to make a full
        // circle, and the offset pushes part of it past the top-right edge.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .offset(x = 54.dp, y = (-36).dp)
                .size(180.dp)
                .clip(RoundedCornerShape(90.dp))
                .background(Color(0x307C6BFF))
        )
        // Same construction with 150dp and 75dp, pushed past the bottom-left edge.
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .offset(x = (-54).dp, y = 58.dp)
                .size(150.dp)
                .clip(RoundedCornerShape(75.dp))
                .background(Color(0x242FD5B4))
        )
        // Scrolling keeps every field reachable when the keyboard or a small screen cuts off the
        // column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp, vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(28.dp))
                    .background(Brush.horizontalGradient(listOf(brandGreen, brandGreenLight)))
                    .padding(horizontal = 28.dp, vertical = 10.dp)
            ) {
                Text(
                    "\u966ata",
                    style = MaterialTheme.typography.displayLarge.copy(fontWeight = FontWeight.Bold),
                    color = Color.White
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                if (isRegister) "\u6ce8\u518c\u540e\u8fdb\u5165\u7ba1\u7406\u5458\u4eba\u5de5\u5ba1\u6838" else "\u6821\u56ed\u6210\u957f\u4e0e\u966a\u4f34\u5e73\u53f0",
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(32.dp))

            if (isRegister) {
                // Every edit clears registerState, so an earlier error or success message
                // disappears as soon as the user changes input.
                OutlinedTextField(
                    value = regStudentId,
                    onValueChange = {
                        regStudentId = it
                        model.clearRegisterState()
                    },
                    label = { Text("\u5b66\u53f7\u6216\u6559\u5e08\u5de5\u53f7") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    shape = MaterialTheme.shapes.medium
                )
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = regEmail,
                    onValueChange = {
                        regEmail = it
                        model.clearRegisterState()
                    },
                    label = { Text("\u90ae\u7bb1") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    shape = MaterialTheme.shapes.medium
                )
                Spacer(modifier = Modifier.height(12.dp))
                // These chips are the only way to change regRole, so it is always "STUDENT" or
                // "TEACHER" when sent to register.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    FilterChip(selected = regRole == "STUDENT", onClick = { regRole = "STUDENT" }, label = { Text("\u5b66\u751f\u8d26\u53f7") }, modifier = Modifier.weight(1f))
                    FilterChip(selected = regRole == "TEACHER", onClick = { regRole = "TEACHER" }, label = { Text("\u6559\u5e08\u8d26\u53f7") }, modifier = Modifier.weight(1f))
                }
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = regDisplayName,
                    onValueChange = {
                        regDisplayName = it
                        model.clearRegisterState()
                    },
                    label = { Text("\u771f\u5b9e\u59d3\u540d") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    shape = MaterialTheme.shapes.medium
                )
                Spacer(modifier = Modifier.height(12.dp))
            }

            // 学号/账号（登录模式）
            if (!isRegister) {
                OutlinedTextField(
                    value = loginAccount,
                    onValueChange = {
                        loginAccount = it
                        model.clearLoginError()
                    },
                    label = { Text("\u5b66\u53f7/\u8d26\u53f7") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    shape = MaterialTheme.shapes.medium
                )
                Spacer(modifier = Modifier.height(16.dp))
            }

            // 密码
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    model.clearLoginError()
                },
                label = { Text(if (isRegister) "\u5bc6\u7801\uFF0812-16 \u4f4d\uFF09" else "\u5bc6\u7801") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        Icon(
                            if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (passwordVisible) "\u9690\u85cf" else "\u663e\u793a"
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                shape = MaterialTheme.shapes.medium
            )
            Spacer(modifier = Modifier.height(8.dp))

            // 隐私协议同意（注册模式）
            if (isRegister) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Checkbox(
                        checked = privacyAccepted,
                        onCheckedChange = { privacyAccepted = it }
                    )
                    Text(
                        "我已阅读并同意隐私政策和用户协议，了解我的提交信息将用于账号联系与管理员人工审核。",
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
            }

            // 错误提示
            if (!isRegister && loginState.error != null) {
                Text(loginState.error!!, color = errorRed, style = MaterialTheme.typography.bodySmall)
                Spacer(modifier = Modifier.height(8.dp))
            }
            if (isRegister && registerState.error != null) {
                Text(registerState.error!!, color = errorRed, style = MaterialTheme.typography.bodySmall)
                Spacer(modifier = Modifier.height(8.dp))
            }
            // 注册成功提示
            if (isRegister && registerState.message != null) {
                Text(registerState.message!!, color = successGreen, style = MaterialTheme.typography.bodySmall)
                Spacer(modifier = Modifier.height(8.dp))
            }
            Spacer(modifier = Modifier.height(24.dp))

            // 登录/注册按钮
            val canSubmit = if (isRegister) {
                // Registration needs every field non-blank, a password of at least 12 characters
                // and the privacy box ticked, and no request in flight. Login needs only a
                // non-blank account and password.
                !registerState.isLoading && regStudentId.isNotBlank() && regEmail.isNotBlank()
                    && regDisplayName.isNotBlank() && password.length >= 12 && privacyAccepted
            } else {
                !loginState.isLoading && loginAccount.isNotBlank() && password.isNotBlank()
            }
            Button(
                onClick = {
                    if (isRegister) {
                        // privacyAccepted is checked again here as well as through canSubmit. The
                        // old register result is cleared before the new request, so a stale
                        // message or error is not shown beside the new one.
                        if (privacyAccepted) {
                            model.clearRegisterState()
                            model.register(regStudentId, regEmail, regDisplayName, regRole, password)
                        }
                    } else {
                        model.login(loginAccount, password)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = canSubmit,
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(
                    containerColor = brandGreen
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 8.dp, pressedElevation = 2.dp)
            ) {
                Text(if (isRegister) "\u6ce8\u518c" else "\u767b\u5f55")
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Both buttons clear the previous notice before opening, so a dialog never starts with
            // the result of an earlier attempt.
            if (!isRegister) {
                TextButton(onClick = {
                    model.clearPasswordResetNotice()
                    showReset = true
                }) {
                    Text("\u5fd8\u8bb0\u5bc6\u7801")
                }
                TextButton(onClick = {
                    model.clearEmailBindingNotice()
                    showEmailBinding = true
                }) {
                    Text("\u7ed1\u5b9a\u90ae\u7bb1")
                }
            }
            // Switching modes clears only the login error. Typed values, including the shared
            // password, carry over between login and registration.
            TextButton(onClick = {
                isRegister = !isRegister
                model.clearLoginError()
            }) {
                Text(if (isRegister) "\u5df2\u6709\u8d26\u53f7\uff0c\u8fd4\u56de\u767b\u5f55" else "\u8fd8\u6ca1\u6709\u8d26\u53f7\uff0c\u6ce8\u518c\u7533\u8bf7")
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                if (isRegister) "\u5b66\u751f\u4f7f\u7528\u5b66\u53f7\u7533\u8bf7\uFF1B\u6559\u5e08\u8d26\u53f7\u7531\u7ba1\u7406\u5458\u5ba1\u6838\u3002\u7981\u6b62\u6ce8\u518c\u4e3a\u7ba1\u7406\u5458\u3002" else "\u8bf7\u4f7f\u7528\u5df2\u5ba1\u6838\u6210\u5458\u8d26\u53f7\u767b\u5f55",
                color = textTertiary,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

private fun resolveRegisterTitle(code: String?): String {
    return when (code?.uppercase()) {
        "DUPLICATE_IDENTITY" -> "\u8eab\u4efd\u4fe1\u606f\u5df2\u5b58\u5728"
        "DUPLICATE_EMAIL" -> "\u90ae\u7bb1\u5df2\u7ed1\u5b9a"
        "INVALID_EMAIL" -> "\u90ae\u7bb1\u4e0d\u53ef\u7528"
        "INTERNAL_ERROR" -> "\u6ce8\u518c\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528"
        else -> "\u6ce8\u518c\u4fe1\u606f\u9700\u8981\u786e\u8ba4"
    }
}

private fun resolveRegisterMessage(code: String?, original: String): String {
    if (original.isNotBlank()) return original
    return when (code?.uppercase()) {
        "DUPLICATE_IDENTITY" -> "\u8eab\u4efd\u4fe1\u606f\u5df2\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u5b66\u53f7\u3001\u5de5\u53f7\u6216\u6570\u636e\u5e93\u4e2d\u662f\u5426\u5df2\u6709\u540c\u4e00\u6239\u76ee\u8bb0\u5f55\uFF0C\u4e0d\u8981\u91cd\u590d\u6ce8\u518c\u3002"
        "DUPLICATE_EMAIL" -> "\u8be5\u90ae\u7bb1\u5df2\u7ed1\u5b9a\u5176\u4ed6\u8d26\u53f7\uff0c\u8bf7\u5728\u767b\u5f55\u540e\u7ba1\u7406\u90ae\u7bb1\u7ed1\u5b9a\u3002"
        "INVALID_EMAIL" -> "\u90ae\u7bb1\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u6216\u90ae\u4ef6\u57df\u540d\u4e0d\u53ef\u6295\u9012\u3002\u8bf7\u66f4\u6362\u90ae\u7bb1\u540e\u91cd\u8bd5\u3002"
        "INTERNAL_ERROR" -> "\u6ce8\u518c\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"
        else -> "\u8bf7\u68c0\u67e5\u8f93\u5165\u5185\u5bb9\u540e\u91cd\u8bd5\u3002"
    }
}

@Composable
private fun ForcedInitialPasswordDialog(loading: Boolean, error: String?, onSubmit: (String, String) -> Unit) {
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    // A mismatch is flagged only once the confirmation has text. The save button needs a non-blank
    // current password, a new password of at least 12 characters and no flagged mismatch.
    val mismatch = confirm.isNotEmpty() && next != confirm
    // The empty dismiss handler means back presses and outside taps do nothing. The dialog leaves
    // the composition only when loginState.mustChangePassword turns false.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("修改初始密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("首次登录需要先修改临时密码。", style = MaterialTheme.typography.bodySmall, color = textSecondary)
                OutlinedTextField(current, { current = it }, label = { Text("临时密码") }, visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(), singleLine = true)
                OutlinedTextField(next, { next = it }, label = { Text("新密码") }, visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(), singleLine = true)
                OutlinedTextField(confirm, { confirm = it }, label = { Text("确认新密码") }, isError = mismatch, supportingText = { if (mismatch) Text("两次新密码不一致") }, visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(), singleLine = true)
                TextButton({ visible = !visible }) { Text(if (visible) "隐藏密码" else "显示密码") }
                if (error != null) Text(error, color = errorRed, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton({ onSubmit(current, next) }, enabled = !loading && current.isNotBlank() && next.length >= 12 && !mismatch) { Text(if (loading) "提交中..." else "保存并继续") } }
    )
}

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
    val completed = state.requestSubmitted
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
                    enabled = completed && !state.isLoading && !state.resetSubmitted,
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
                                .clickable(enabled = !state.isLoading && !state.resetSubmitted) {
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
                        enabled = completed && !state.isLoading && !state.resetSubmitted,
                        label = { Text("\u90ae\u7bb1\u9a8c\u8bc1\u7801\u4e32") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    singleLine = true,
                    enabled = completed && !state.isLoading && !state.resetSubmitted,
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
                    enabled = completed && !state.isLoading && !state.resetSubmitted,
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
                        state.resetSubmitted -> onDismiss()
                        completed && mode == "code" -> onConfirmCode(account, code, newPassword, confirmPassword)
                        completed -> onConfirmToken(verifyToken, newPassword, confirmPassword)
                        else -> onRequest(account)
                    }
                },
                enabled = !state.isLoading && (
                    if (state.resetSubmitted) true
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
                    else if (state.resetSubmitted) "\u8fd4\u56de\u767b\u5f55"
                    else if (completed) "\u786e\u8ba4\u91cd\u7f6e" else "\u53d1\u9001\u90ae\u7bb1\u9a8c\u8bc1\u7801"
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !state.isLoading) {
                // After a successful reset this button and the confirm button both only close the
                // dialog.
                Text(if (state.resetSubmitted) "\u8fd4\u56de\u767b\u5f55" else "\u53d6\u6d88")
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
    val completed = state.requestSubmitted || state.emailBound || !state.message.isNullOrBlank()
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
                    enabled = completed && !state.isLoading && !state.emailBound,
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
                if (mode == "code" && completed && !state.verifyToken.isNullOrBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(Modifier.padding(8.dp)) {
                            Text("本地验证码串（开发/应急）", style = MaterialTheme.typography.labelSmall, color = textTertiary)
                            Text(state.verifyToken!!, fontWeight = FontWeight.Bold)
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
                        state.emailBound -> onDismiss()
                        completed -> if (mode == "token") onConfirmToken(code) else onConfirmCode(account, code)
                        else -> onRequest(account.ifBlank { loginAccount }, email, loginPassword)
                    }
                },
                enabled = !state.isLoading && (
                    if (state.emailBound) true
                    else if (completed) code.isNotBlank()
                    else account.ifBlank { loginAccount }.isNotBlank() && email.isNotBlank() && loginPassword.isNotBlank()
                )
            ) {
                // The label follows the same precedence as the click handler: loading first, then
                // bound, then confirm, then request.
                Text(if (state.isLoading) "处理中..." else if (state.emailBound) "关闭" else if (completed) "确认绑定" else "发送验证码")
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    onClearNotice()
                },
                enabled = !state.isLoading
            ) { Text(if (state.emailBound) "返回登录" else "取消") }
        }
    )
}
