/*
 * Renders the sign-in and sign-up form and lays up to three dialogs over it, all driven by the
 * StateFlows of AuthViewModel. LoginScreen collects five view-model states and keeps the form
 * fields in remembered Compose state. It passes each submission to the model, and the results come
 * back through those flows to decide which messages, dialogs or navigation callback appear.
 * PasswordResetDialog and EmailBindingDialog each run a request-then-confirm flow with a code, or
 * a single confirm step when a link token is handed in. The LocalState extension functions wrap a
 * bundle of MutableState holders and the model into getters, setters and handlers that mirror the
 * screen's actions.
 */
package com.ralvero.app.ui.auth

import androidx.compose.foundation.background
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import kotlinx.coroutines.delay

// Login and registration screen; also hosts the forced initial password change,
// password reset and email binding dialogs.
@Composable
fun LoginScreen(
    initialResetToken: String? = null,
    initialEmailVerificationToken: String? = null,
    onLoginSuccess: (String) -> Unit,
    model: AuthViewModel = hiltViewModel(),
    // Called when a reset or verification dialog is done or dismissed, so the spent link token is
    // dropped and no later visit to login reopens it.
    onLinkTokenUsed: () -> Unit = {}
) {
    // Each collectAsState read gives the latest emitted value, so any emission from the model
    // recomposes the parts of the screen that read that state.
    val loginState by model.loginState.collectAsState()
    val registerState by model.registerState.collectAsState()
    val passwordChangeState by model.passwordChangeState.collectAsState()
    val passwordResetState by model.passwordResetState.collectAsState()
    val emailBindingState by model.emailBindingState.collectAsState()

    // Field values are remembered separately from the mode flag, so switching modes keeps what was
    // typed. The password value is shared by both modes.
    var isRegister by remember { mutableStateOf(false) }
    // Starts with a non-empty default, so the blank check in canSubmit already passes for this
    // field before the user types anything.
    var regStudentId by remember { mutableStateOf("QCM") }
    var regEmail by remember { mutableStateOf("") }
    var regDisplayName by remember { mutableStateOf("") }
    // Holds one of the two strings set by the role chips below and is passed to register as it
    // stands.
    var regRole by remember { mutableStateOf("STUDENT") }
    var loginAccount by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Gates the register button twice: once through canSubmit and again inside the click handler.
    var privacyAccepted by remember { mutableStateOf(false) }
    var passwordVisible by remember { mutableStateOf(false) }
    // Opens the reset dialog on entry when a reset token is handed in. Keying on initialResetToken
    // re-creates the flag, so a new token reopens the dialog after a dismissal.
    var showReset by remember(initialResetToken) { mutableStateOf(!initialResetToken.isNullOrBlank()) }
    // Follows the same keyed rule as showReset, but for the email verification token, so a new
    // token reopens the binding dialog.
    var showEmailBinding by remember(initialEmailVerificationToken) { mutableStateOf(!initialEmailVerificationToken.isNullOrBlank()) }

    val isDark = isSystemInDarkTheme()
    // The effect restarts only when isSuccess changes, not when mustChangePassword does. A
    // successful login that still needs a password change shows the forced dialog below instead of
    // navigating.
    LaunchedEffect(loginState.isSuccess) {
        if (loginState.isSuccess && !loginState.mustChangePassword) {
            onLoginSuccess(loginState.userRole)
        }
    }
    // While mustChangePassword is set, this dialog is shown over the form. The new password is
    // passed as both the new value and its confirmation, because the dialog compares the two
    // fields itself. The login password field is cleared once the change is submitted.
    if (loginState.mustChangePassword) {
        ForcedInitialPasswordDialog(
            loading = passwordChangeState.isLoading,
            error = passwordChangeState.error,
            onSubmit = { current, next ->
                model.changePassword(current, next, next)
                password = ""
            },
        )
    }
    // The dismiss handler hides the dialog, clears the model's reset notice and reports the link
    // token as spent, in that order. The three reset callbacks are passed straight through to the
    // model.
    if (showReset) {
        PasswordResetDialog(
            state = passwordResetState,
            initialToken = initialResetToken,
            onDismiss = {
                showReset = false
                model.clearPasswordResetNotice()
                onLinkTokenUsed()
            },
            onRequest = model::requestPasswordReset,
            onResetCode = model::resetPasswordWithEmailCode,
            onResetToken = model::resetPasswordWithEmailToken
        )
    }
    // The dialog uses the account and password typed on the main form as credentials, so binding
    // from here depends on those two fields being filled first.
    if (showEmailBinding) {
        EmailBindingDialog(
            state = emailBindingState,
            verificationToken = initialEmailVerificationToken,
            currentUsername = loginAccount,
            currentPassword = password,
            onDismiss = {
                showEmailBinding = false
                model.clearEmailBindingNotice()
                onLinkTokenUsed()
            },
            onBind = model::requestEmailBinding,
            onVerify = model::verifyEmailToken,
            onVerifyCode = model::verifyEmailCode,
            onModifyEmail = model::clearEmailBindingNotice
        )
    }
    // Keyed on errorCode, so only the two listed codes open the binding dialog, and only when the
    // code changes. If the same code arrives again after a dismissal, the effect does not run
    // again; any other code leaves the dialog as it is.
    LaunchedEffect(loginState.errorCode) {
        if (loginState.errorCode == "EMAIL_BINDING_REQUIRED" || loginState.errorCode == "EMAIL_VERIFICATION_REQUIRED") {
            showEmailBinding = true
        }
    }

    // The three gradient stops are chosen by the system dark-theme flag read above, so the
    // background follows the device theme rather than the app theme.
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
        // A corner radius of half the size (90dp on 180dp) turns the box into a circle. The offset
        // pushes it partly past the top-right edge, and the bottom-left circle below does the same
        // at 75dp on 150dp.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .offset(x = 54.dp, y = (-36).dp)
                .size(180.dp)
                .clip(RoundedCornerShape(90.dp))
                .background(Color(0x307C6BFF))
        )
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .offset(x = (-54).dp, y = 58.dp)
                .size(150.dp)
                .clip(RoundedCornerShape(75.dp))
                .background(Color(0x242FD5B4))
        )
        // The column scrolls vertically so the longer register form and its messages stay
        // reachable on small screens or with the keyboard open.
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
            // The subtitle text is switched by isRegister, as are the password label, button label
            // and footnote further down.
            Text(
                if (isRegister) "\u6ce8\u518c\u540e\u8fdb\u5165\u7ba1\u7406\u5458\u4eba\u5de5\u5ba1\u6838" else "\u6821\u56ed\u6210\u957f\u4e0e\u966a\u4f34\u5e73\u53f0",
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(32.dp))

            // Registration-only fields. Each edit calls clearRegisterNotice, so an old register
            // error or success message goes away as soon as the user changes an input.
            if (isRegister) {
                OutlinedTextField(
                    value = regStudentId,
                    onValueChange = {
                        regStudentId = it
                        model.clearRegisterNotice()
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
                        model.clearRegisterNotice()
                    },
                    label = { Text("\u90ae\u7bb1") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    shape = MaterialTheme.shapes.medium
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Both chips take equal width through weight(1f). Because each click sets regRole
                // to a single value, exactly one chip shows as selected at any time.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    FilterChip(selected = regRole == "STUDENT", onClick = { regRole = "STUDENT" }, label = { Text("\u5b66\u751f\u8d26\u53f7") }, modifier = Modifier.weight(1f))
                    FilterChip(selected = regRole == "TEACHER", onClick = { regRole = "TEACHER" }, label = { Text("\u6559\u5e08\u8d26\u53f7") }, modifier = Modifier.weight(1f))
                }
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = regDisplayName,
                    onValueChange = {
                        regDisplayName = it
                        model.clearRegisterNotice()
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
                // Login-only account field. Edits call clearError, which also runs on password
                // edits, so the login error text goes away as soon as either field changes.
                OutlinedTextField(
                    value = loginAccount,
                    onValueChange = {
                        loginAccount = it
                        model.clearError()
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
                    model.clearError()
                },
                label = { Text(if (isRegister) "\u5bc6\u7801\uFF0812-16 \u4f4d\uFF09" else "\u5bc6\u7801") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        // The trailing button flips passwordVisible, which switches the field
                        // between masked and plain text. The icon shows the state a tap will
                        // switch to.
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
                // The checkbox sets privacyAccepted, which the register button checks both in
                // canSubmit and on click.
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
                // Messages are shown by mode: the login error only in login mode, and the register
                // error and message only in register mode. A message left over from the other mode
                // is hidden, not cleared. The null check just before each one guards its !! read.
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
                // Register needs all three text fields non-blank, a password of at least 12
                // characters and the privacy box ticked; an 11-character password keeps the button
                // disabled. Login needs only a non-blank account and password. In both modes the
                // button is disabled while the matching request is loading.
                !registerState.isLoading && regStudentId.isNotBlank() && regEmail.isNotBlank()
                    && regDisplayName.isNotBlank() && password.length >= 12 && privacyAccepted
            } else {
                !loginState.isLoading && loginAccount.isNotBlank() && password.isNotBlank()
            }
            Button(
                onClick = {
                    if (isRegister) {
                        // The click checks privacyAccepted again on top of the button's enabled
                        // state. Register gets a fixed first argument, then the email, the ID
                        // field, the role, the name and the password.
                        if (privacyAccepted) {
                            model.clearRegisterNotice()
                            model.register("QCM", regEmail, regStudentId, regRole, regDisplayName, password)
                        }
                    } else {
                        // The login result does not come back from this call; it arrives through
                        // loginState and drives the success effect, the forced dialog or the error
                        // text.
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
            if (!isRegister) {
                // The reset notice is cleared before the dialog opens because the dialog moves to
                // its second step as soon as it sees a non-null message that is not yet completed.
                TextButton(onClick = {
                    model.clearPasswordResetNotice()
                    showReset = true
                }) {
                    Text("\u5fd8\u8bb0\u5bc6\u7801")
                }
                // The notice is cleared before the binding dialog opens, because that dialog picks
                // its first stage from state.codeSent.
                TextButton(onClick = {
                    model.clearEmailBindingNotice()
                    showEmailBinding = true
                }) {
                    Text("\u7ed1\u5b9a\u90ae\u7bb1")
                }
            }
            // Switching modes calls only clearError; register notices are left to be cleared by
            // the register field edits.
            TextButton(onClick = {
                isRegister = !isRegister
                model.clearError()
            }) {
                Text(if (isRegister) "\u5df2\u6709\u8d26\u53f7\uff0c\u8fd4\u56de\u767b\u5f55" else "\u8fd8\u6ca1\u6709\u8d26\u53f7\uff0c\u6ce8\u518c\u7533\u8bf7")
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Mode-dependent footnote under the buttons, styled with the tertiary text colour.
            Text(
                if (isRegister) "\u5b66\u751f\u4f7f\u7528\u5b66\u53f7\u7533\u8bf7\uFF1B\u6559\u5e08\u8d26\u53f7\u7531\u7ba1\u7406\u5458\u5ba1\u6838\u3002\u7981\u6b62\u6ce8\u518c\u4e3a\u7ba1\u7406\u5458\u3002" else "\u8bf7\u4f7f\u7528\u5df2\u5ba1\u6838\u6210\u5458\u8d26\u53f7\u767b\u5f55",
                color = textTertiary,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/**
 * Maps a register error code to a short title, ignoring case: "duplicate_email" is uppercased to
 * DUPLICATE_EMAIL and matches that branch. A null or unknown code falls through to the else title.
 */
private fun resolveRegisterTitle(code: String?): String {
    return when (code?.uppercase()) {
        "DUPLICATE_IDENTITY" -> "\u8eab\u4efd\u4fe1\u606f\u5df2\u5b58\u5728"
        "DUPLICATE_EMAIL" -> "\u90ae\u7bb1\u5df2\u7ed1\u5b9a"
        "INVALID_EMAIL" -> "\u90ae\u7bb1\u4e0d\u53ef\u7528"
        "INTERNAL_ERROR" -> "\u6ce8\u518c\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528"
        else -> "\u6ce8\u518c\u4fe1\u606f\u9700\u8981\u786e\u8ba4"
    }
}

/**
 * Returns the server's own text when it is non-blank. A blank text, such as "" or spaces only,
 * falls back to the same code table as the title, with longer wording; for example a blank text
 * with code "invalid_email" gives the INVALID_EMAIL text.
 */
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

/**
 * Collects the temporary password and a new password twice, then hands the temporary and new
 * values to onSubmit. Loading and error come from the caller, so the dialog keeps no result state
 * of its own.
 */
@Composable
private fun ForcedInitialPasswordDialog(loading: Boolean, error: String?, onSubmit: (String, String) -> Unit) {
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    // A mismatch is reported only once the confirmation is non-empty. An empty confirmation field
    // is not treated as a mismatch, so it does not by itself disable saving.
    val mismatch = confirm.isNotEmpty() && next != confirm
    // onDismissRequest does nothing, so the back key or a tap outside cannot close this dialog; it
    // goes away only when the caller stops showing it.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("修改初始密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("首次登录需要先修改临时密码。", style = MaterialTheme.typography.bodySmall, color = textSecondary)
                OutlinedTextField(current, { current = it }, label = { Text("临时密码") }, visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(), singleLine = true)
                OutlinedTextField(next, { next = it }, label = { Text("新密码") }, visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(), singleLine = true)
                OutlinedTextField(confirm, { confirm = it }, label = { Text("确认新密码") }, isError = mismatch, supportingText = { if (mismatch) Text("两次新密码不一致") }, visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(), singleLine = true)
                // One visibility flag switches the masking of all three password fields together.
                TextButton({ visible = !visible }) { Text(if (visible) "隐藏密码" else "显示密码") }
                // The error comes from passwordChangeState, so it stays until the model changes
                // that state.
                if (error != null) Text(error, color = errorRed, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton({ onSubmit(current, next) }, enabled = !loading && current.isNotBlank() && next.length >= 12 && !mismatch) { Text(if (loading) "提交中..." else "保存并继续") } }
    )
}

/**
 * Runs either the code flow (step 1 asks for an account or email, step 2 takes a 6-digit code and
 * a new password) or the token flow, which starts directly at step 2 with the handed-in token. The
 * three callbacks go to the model, and results come back through state.
 */
@Composable
private fun PasswordResetDialog(
    state: PasswordResetUiState,
    initialToken: String?,
    onDismiss: () -> Unit,
    onRequest: (String) -> Unit,
    onResetCode: (String, String, String, String) -> Unit,
    onResetToken: (String, String, String) -> Unit
) {
    // Recomputed on every recomposition from initialToken, so the mode follows the token the
    // caller passes in.
    val legacyTokenFlow = initialToken?.isNotBlank() == true
    // Keyed on initialToken, so a new token resets the dialog to the matching starting step.
    var step by remember(initialToken) { mutableIntStateOf(if (legacyTokenFlow) 2 else 1) }
    var accountOrEmail by remember { mutableStateOf("") }
    // Prefilled from the handed-in token and reset whenever the token changes; an empty string is
    // used when there is none.
    var token by remember(initialToken) { mutableStateOf(initialToken.orEmpty()) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }

    // Switch to the reset step once a code has been sent.
    LaunchedEffect(state.message, state.completed) {
        // Any non-null message while the flow is not completed moves the dialog to step 2. A
        // successful code request therefore advances the step, and a message that arrives after
        // completion does not.
        if (state.message != null && !state.completed) step = 2
    }

    AlertDialog(
        onDismissRequest = { if (!state.isLoading) onDismiss() },
        confirmButton = {
            val confirmEnabled = when {
                // The branches are tried in order: loading disables, completed enables so the
                // button can close, step 1 needs an account, and step 2 needs the token or a
                // 6-digit code plus both passwords of 12 to 16 characters. Whether the two
                // passwords match is not checked here; both are passed to the callback.
                state.isLoading -> false
                state.completed -> true
                step == 1 -> accountOrEmail.isNotBlank()
                legacyTokenFlow -> token.isNotBlank() && password.length in 12..16 && confirmPassword.length in 12..16
                else -> accountOrEmail.isNotBlank() && code.length == 6 && password.length in 12..16 && confirmPassword.length in 12..16
            }
            TextButton(
                onClick = {
                    if (state.completed) {
                        // The click uses the same order as the enabled check, so the action always
                        // matches the rule that enabled the button.
                        onDismiss()
                    } else if (step == 1) {
                        onRequest(accountOrEmail)
                    } else if (legacyTokenFlow) {
                        onResetToken(token, password, confirmPassword)
                    } else {
                        onResetCode(accountOrEmail, code, password, confirmPassword)
                    }
                },
                enabled = confirmEnabled
            ) {
                // Loading comes first, so it replaces the completed label while a request runs.
                Text(
                    when {
                        // Order sets priority: loading overrides completed, before the step
                        // decides.
                        state.isLoading -> "\u5904\u7406\u4e2d"
                        state.completed -> "\u8fd4\u56de\u767b\u5f55"
                        step == 1 -> "\u53d1\u9001\u9a8c\u8bc1\u7801"
                        else -> "\u91cd\u7f6e\u5bc6\u7801"
                    }
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !state.isLoading) {
                // Disabled while loading, matching onDismissRequest, so a running request cannot
                // be dismissed.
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
                    // The email keyboard is only a hint; the field accepts an account name as
                    // well.
                    OutlinedTextField(
                        value = accountOrEmail,
                        onValueChange = { accountOrEmail = it },
                        label = { Text("\u8d26\u53f7\u6216\u90ae\u7bb1") },
                        singleLine = true,
                        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Email)
                    )
                } else {
                    // The help text depends on whether the dialog is running the token flow or the
                    // code flow.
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
                        // Input is trimmed on every change, so pasted tokens lose surrounding
                        // whitespace.
                        OutlinedTextField(
                            value = token,
                            onValueChange = { token = it.trim() },
                            label = { Text("\u65e7\u7248 APP \u91cd\u7f6e\u8bc1\u660e") },
                            singleLine = true
                        )
                    } else {
                        // Keeps digits only and caps at six: typing "12a34567" leaves "123456".
                        // This is why the enabled check can require a length of exactly 6.
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.filter(Char::isDigit).take(6) },
                            label = { Text("6 \u4f4d\u9a8c\u8bc1\u7801") },
                            singleLine = true,
                            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                        )
                    }
                    // take(16) caps both password fields, so a pasted 20-character text keeps its
                    // first 16. With the cap in place, only the 12-character minimum can fail the
                    // 12..16 check.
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

                // The error and the message are shown independently, so both can appear at once if
                // the state carries both.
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

/**
 * Binds an email using the login form's credentials, then verifies it with a 6-digit code. When a
 * verification token is handed in, it verifies with the token instead.
 */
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
    // Fixed for the dialog's lifetime by the handed-in token; token mode skips the bind step and
    // the resend timer.
    val hasToken = !verificationToken.isNullOrBlank()
    var token by remember(verificationToken) { mutableStateOf(verificationToken.orEmpty()) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var resendSeconds by remember { mutableIntStateOf(0) }
    // The code stage is entered when a token was handed in or when the model reports that a code
    // was sent.
    val codeStage = hasToken || state.codeSent
    // Counts down the resend cooldown once a code has been sent (not for link-based verification).
    LaunchedEffect(codeStage, state.completed) {
        // Keyed on codeStage and completed. Entering the code stage without a token starts a
        // 60-second countdown, one step per delay(1_000). A change in either key, or leaving
        // composition, cancels the loop. A resend that leaves codeSent true does not change the
        // keys, so it does not restart the countdown.
        if (!codeStage || hasToken || state.completed) return@LaunchedEffect
        resendSeconds = 60
        while (resendSeconds > 0) {
            delay(1_000)
            resendSeconds -= 1
        }
    }
    AlertDialog(
        onDismissRequest = { if (!state.isLoading) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    when {
                        // Completed closes the dialog; the code stage verifies by token or by
                        // username and code; otherwise the first step sends the bind request.
                        state.completed -> onDismiss()
                        codeStage -> {
                            if (hasToken) onVerify(token) else onVerifyCode(currentUsername, code)
                        }
                        else -> onBind(currentUsername, currentPassword, email)
                    }
                },
                enabled = !state.isLoading &&
                    (state.completed || if (codeStage) {
                        // Token mode needs only a non-blank token, while code mode needs a
                        // username and exactly 6 digits. The bind step needs both credentials and
                        // an email containing "@", which is the only email check made here.
                        if (hasToken) token.isNotBlank() else currentUsername.isNotBlank() && code.length == 6
                    } else {
                        currentUsername.isNotBlank() && currentPassword.isNotBlank() && email.contains("@")
                    }),
            ) { Text(when {
                // Unlike the reset dialog, completed is checked before loading here, so a
                // completed state keeps its label even while loading.
                state.completed -> "完成"
                state.isLoading -> "处理中..."
                codeStage -> "验证邮箱"
                else -> "发送验证邮件"
            }) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !state.isLoading) {
                // After completion the dismiss label changes, but both buttons still only call
                // onDismiss.
                Text(if (state.completed) "稍后" else "取消")
            }
        },
        title = { Text(if (codeStage) "验证邮箱" else "绑定邮箱") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The help text and fields depend on whether verification is by token or by
                // emailed code.
                if (codeStage) {
                    Text(
                        if (hasToken) "已从验证邮件进入原生 App，确认后完成邮箱验证。" else "验证码已发送至邮箱，请输入 6 位验证码完成绑定。",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (hasToken) {
                        // The token is trimmed on every edit, as in the reset dialog.
                        OutlinedTextField(token, { token = it.trim() }, label = { Text("验证令牌") }, singleLine = true)
                    } else {
                        // Shows the masked address typed in the bind step. The email value is kept
                        // because the same dialog instance holds it across both stages.
                        Text("验证码已发送至 ${maskEmail(email)}", style = MaterialTheme.typography.bodyMedium)
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.filter(Char::isDigit).take(6) },
                            label = { Text("6 位验证码") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            singleLine = true,
                        )
                        // Resend calls onBind again with the same credentials and email. It stays
                        // disabled while the countdown is above zero or a request is running.
                        TextButton(
                            onClick = { onBind(currentUsername, currentPassword, email) },
                            enabled = !state.isLoading && resendSeconds == 0 && currentUsername.isNotBlank() &&
                                currentPassword.isNotBlank() && email.contains("@"),
                        ) { Text(if (resendSeconds > 0) "${resendSeconds}s 后重新发送" else "重新发送验证码") }
                        // Clears the code and the cooldown, then calls onModifyEmail, which
                        // LoginScreen wires to clearEmailBindingNotice. The typed email is kept so
                        // it can be edited.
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
                    // The explanation sits above the email field. The email is trimmed on every
                    // change, so surrounding spaces never reach onBind.
                    Text("为保护账号，先用当前账号和密码确认身份。验证成功前不会创建登录会话。", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it.trim() },
                        label = { Text("邮箱地址") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                    // Warns when either login field is blank; in that case the send button is also
                    // disabled by its enabled check.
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

private fun maskEmail(email: String): String {
    val parts = email.split("@", limit = 2)
    if (parts.size != 2) {
        return email
    }
    val local = parts[0]
    val domain = parts[1]
    val visible = local.take(1)
    val masked = visible + "*".repeat((local.length - 1).coerceIn(2, 6))
    return "$masked@$domain"
}

/**
 * Reads and writes go through the MutableState holders of LocalState, so each write recomposes any
 * composable that reads that holder.
 */
private fun LocalState.isRegisterMode() = isRegisterMode.value

private fun LocalState.setRegisterMode(value: Boolean) {
    isRegisterMode.value = value
}

/**
 * username, email and phone are read here. Among these functions only email and phone get setters;
 * username has none.
 */
private fun LocalState.username() = username.value

private fun LocalState.email() = email.value

private fun LocalState.phone() = phone.value

private fun LocalState.inviteCode() = inviteCode.value

private fun LocalState.setInviteCode(value: String) {
    inviteCode.value = value
}

private fun LocalState.setEmail(value: String) {
    email.value = value
}

private fun LocalState.setPhone(value: String) {
    phone.value = value
}

private fun LocalState.loginAccount() = loginAccount.value

private fun LocalState.setLoginAccount(value: String) {
    loginAccount.value = value
}

private fun LocalState.password() = password.value

private fun LocalState.setPassword(value: String) {
    password.value = value
}

private fun LocalState.isAgreementChecked() = isAgreementChecked.value

private fun LocalState.setAgreementChecked(value: Boolean) {
    isAgreementChecked.value = value
}

private fun LocalState.isForgotPasswordVisible() = isForgotPasswordVisible.value

private fun LocalState.setForgotPasswordVisible(value: Boolean) {
    isForgotPasswordVisible.value = value
}

private fun LocalState.showPasswordReset() = showPasswordReset.value

private fun LocalState.setShowPasswordReset(value: Boolean) {
    showPasswordReset.value = value
}

private fun LocalState.showEmailBinding() = showEmailBinding.value

private fun LocalState.setShowEmailBinding(value: Boolean) {
    showEmailBinding.value = value
}

/**
 * Uses the current password holder as the current password and passes the new value and its
 * confirmation to the model as given.
 */
private fun LocalState.onChangePassword(newPassword: String, confirmPassword: String) {
    model.changePassword(password(), newPassword, confirmPassword)
}

/**
 * Hides the reset dialog, then clears the model's reset notice. Unlike the dismiss handler in
 * LoginScreen, it reports no spent link token.
 */
private fun LocalState.dismissPasswordReset() {
    setShowPasswordReset(false)
    model.clearPasswordResetNotice()
}

/**
 * Hides the binding dialog, then clears the model's binding notice, mirroring
 * dismissPasswordReset.
 */
private fun LocalState.dismissEmailBinding() {
    setShowEmailBinding(false)
    model.clearEmailBindingNotice()
}

/**
 * Normalises the invite code before storing it: " ab1 " becomes "AB1". The register notice is
 * cleared as with the other register fields.
 */
private fun LocalState.onInviteCodeChanged(value: String) {
    setInviteCode(value.trim().uppercase())
    model.clearRegisterNotice()
}

/**
 * Stores the trimmed email and clears the register notice.
 */
private fun LocalState.onEmailChanged(value: String) {
    setEmail(value.trim())
    model.clearRegisterNotice()
}

/**
 * Stores the trimmed phone value and clears the register notice.
 */
private fun LocalState.onPhoneChanged(value: String) {
    setPhone(value.trim())
    model.clearRegisterNotice()
}

/**
 * Stores the account as typed, without trimming, and clears the login error.
 */
private fun LocalState.onLoginAccountChanged(value: String) {
    setLoginAccount(value)
    model.clearError()
}

/**
 * Caps the stored password at 16 characters and clears the login error, so a 20-character paste
 * keeps its first 16.
 */
private fun LocalState.onPasswordChanged(value: String) {
    setPassword(value.take(16))
    model.clearError()
}

/**
 * Checks the required inputs again before calling the model, so a call that fails the checks does
 * nothing. Register needs a non-blank invite code, email and phone, a password of at least 12
 * characters and the agreement ticked. It passes username in two argument positions, and username
 * itself is not checked.
 */
private fun LocalState.onSubmit() {
    if (isRegisterMode()) {
        if (inviteCode().isNotBlank() && email().isNotBlank() && phone().isNotBlank() && password().length >= 12 && isAgreementChecked()) {
            model.register(inviteCode(), email(), phone(), username(), username(), password())
        }
    } else {
        if (loginAccount().isNotBlank() && password().isNotBlank()) {
            model.login(loginAccount(), password())
        }
    }
}

/**
 * Shows the reset dialog and clears its notice; both writes happen in the same handler, so one
 * recomposition sees both.
 */
private fun LocalState.openPasswordReset() {
    setShowPasswordReset(true)
    model.clearPasswordResetNotice()
}

/**
 * Shows the binding dialog and clears its notice, in the same order as openPasswordReset.
 */
private fun LocalState.openEmailBinding() {
    setShowEmailBinding(true)
    model.clearEmailBindingNotice()
}

/**
 * Flips the mode, then clears both the login error and the register notice, so neither mode shows
 * an old message after switching.
 */
private fun LocalState.toggleRegisterMode() {
    setRegisterMode(!isRegisterMode())
    model.clearError()
    model.clearRegisterNotice()
}

/** The login screen's state holders together with its view model. */
private data class LocalState(
    val isRegisterMode: androidx.compose.runtime.MutableState<Boolean>,
    val username: androidx.compose.runtime.MutableState<String>,
    val email: androidx.compose.runtime.MutableState<String>,
    val phone: androidx.compose.runtime.MutableState<String>,
    val inviteCode: androidx.compose.runtime.MutableState<String>,
    val loginAccount: androidx.compose.runtime.MutableState<String>,
    val password: androidx.compose.runtime.MutableState<String>,
    val isAgreementChecked: androidx.compose.runtime.MutableState<Boolean>,
    val isForgotPasswordVisible: androidx.compose.runtime.MutableState<Boolean>,
    val showPasswordReset: androidx.compose.runtime.MutableState<Boolean>,
    val showEmailBinding: androidx.compose.runtime.MutableState<Boolean>,
    val model: AuthViewModel,
)
