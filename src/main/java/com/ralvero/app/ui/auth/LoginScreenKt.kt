package com.ralvero.app.ui.auth

import com.ralvero.app.viewmodel.AuthViewModel

private fun LocalState.isRegisterMode() = isRegisterMode.value

private fun LocalState.setRegisterMode(value: Boolean) {
    isRegisterMode.value = value
}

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
 * The password field's current value is passed as the old password.
 */
private fun LocalState.onChangePassword(newPassword: String, confirmPassword: String) {
    model.changePassword(password(), newPassword, confirmPassword)
}

private fun LocalState.dismissPasswordReset() {
    setShowPasswordReset(false)
    model.clearPasswordResetNotice()
}

private fun LocalState.dismissEmailBinding() {
    setShowEmailBinding(false)
    model.clearEmailBindingNotice()
}

/**
 * The stored code is trimmed and upper-cased, so " ab12 " becomes "AB12".
 */
private fun LocalState.onInviteCodeChanged(value: String) {
    setInviteCode(value.trim().uppercase())
    model.clearRegisterNotice()
}

private fun LocalState.onEmailChanged(value: String) {
    setEmail(value.trim())
    model.clearRegisterNotice()
}

private fun LocalState.onPhoneChanged(value: String) {
    setPhone(value.trim())
    model.clearRegisterNotice()
}

/**
 * The account is kept as typed, without the trimming applied to email and phone.
 */
private fun LocalState.onLoginAccountChanged(value: String) {
    setLoginAccount(value)
    model.clearError()
}

/**
 * Input past 16 characters is dropped, so with the 12-character minimum a registration password is
 * 12 to 16 characters long.
 */
private fun LocalState.onPasswordChanged(value: String) {
    setPassword(value.take(16))
    model.clearError()
}

/**
 * Nothing is sent unless every required field passes; otherwise the call does nothing.
 * Registration needs invite code, email and phone non-blank, a password of at least 12 characters
 * and the agreement checked, while username may be blank. Login needs only a non-blank account and
 * password.
 */
private fun LocalState.onSubmit() {
    if (isRegisterMode()) {
        if (inviteCode().isNotBlank() && email().isNotBlank() && phone().isNotBlank() && password().length >= 12 && isAgreementChecked()) {
            model.register(inviteCode(), email(), phone(), username(), password())
        }
    } else {
        if (loginAccount().isNotBlank() && password().isNotBlank()) {
            model.login(loginAccount(), password())
        }
    }
}

/**
 * The notice is cleared on opening so one from an earlier attempt is not shown again.
 */
private fun LocalState.openPasswordReset() {
    setShowPasswordReset(true)
    model.clearPasswordResetNotice()
}

private fun LocalState.openEmailBinding() {
    setShowEmailBinding(true)
    model.clearEmailBindingNotice()
}

/**
 * Field values survive the switch; only the error and registration notice are cleared.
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
