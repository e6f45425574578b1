/*
 * Holds the sign-in session and the state of each account flow (login, registration, email
 * binding, password reset and change, account deletion) as read-only StateFlows that screens
 * observe. Each action except logout, checkAutoLogin and restoreSession launches in
 * viewModelScope, sets its flow to a loading state, calls AuthRepository, and replaces the whole
 * state object with a success or error value, so only the latest outcome is kept. The session
 * flows are filled by checkAutoLogin or login and cleared by changePassword and logout, while each
 * clear method resets one flow to its default.
 */
package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ralvero.app.data.remote.RemoteApiException
import com.ralvero.app.data.repository.AuthRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Starts in a signed-out state with sessionChecked false, and nothing restores the session until
 * checkAutoLogin or restoreSession is called.
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * An empty string stands for no role and is written back on every sign-out path.
     */
    private val _userRole = MutableStateFlow("")
    val currentUserRole: StateFlow<String> = _userRole.asStateFlow()

    /**
     * -1 marks that no user is signed in, and the sign-out paths reset the id to it.
     */
    private val _userId = MutableStateFlow(-1L)
    val currentUserId: StateFlow<Long> = _userId.asStateFlow()

    /**
     * Stays false until checkAutoLogin finishes, whether or not the restore worked, or until login
     * succeeds; nothing here sets it back to false, so it only marks that the first session
     * decision has been made.
     */
    private val _sessionChecked = MutableStateFlow(false)
    val sessionChecked: StateFlow<Boolean> = _sessionChecked.asStateFlow()

    /** 登录后是否需要修改密码 */
    private val _needsPasswordChange = MutableStateFlow(false)
    val needsPasswordChange: StateFlow<Boolean> = _needsPasswordChange.asStateFlow()

    /**
     * Each state flow below is replaced as a whole object on every change, never patched, so
     * fields from an earlier outcome do not carry over.
     */
    private val _loginState = MutableStateFlow(LoginUiState())
    val loginState: StateFlow<LoginUiState> = _loginState.asStateFlow()

    private val _accountDeletionState = MutableStateFlow(AccountDeletionUiState())
    val accountDeletionState: StateFlow<AccountDeletionUiState> = _accountDeletionState.asStateFlow()

    private val _passwordChangeState = MutableStateFlow(PasswordChangeUiState())
    val passwordChangeState: StateFlow<PasswordChangeUiState> = _passwordChangeState.asStateFlow()

    private val _registerState = MutableStateFlow(RegisterUiState())
    val registerState: StateFlow<RegisterUiState> = _registerState.asStateFlow()

    private val _passwordResetState = MutableStateFlow(PasswordResetUiState())
    val passwordResetState: StateFlow<PasswordResetUiState> = _passwordResetState.asStateFlow()

    private val _emailBindingState = MutableStateFlow(EmailBindingUiState())
    val emailBindingState: StateFlow<EmailBindingUiState> = _emailBindingState.asStateFlow()

    /**
     * Restores a stored session through the repository's Result; a failure clears every session
     * flow, so a stale role or id cannot survive a failed restore.
     */
    fun checkAutoLogin() {
        viewModelScope.launch {
            val restored = authRepository.restoreSession()
            if (restored.isFailure) {
                _isLoggedIn.value = false
                _userRole.value = ""
                _userId.value = -1L
                _needsPasswordChange.value = false
                _sessionChecked.value = true
                return@launch
            }
            // getOrThrow cannot throw here, because the failure case has already returned.
            val user = restored.getOrThrow()
            // The user id comes from the repository, not from the restored user object.
            val uid = authRepository.getLoggedInUserId()
            _isLoggedIn.value = true
            _userRole.value = user.role
            _userId.value = uid
            _needsPasswordChange.value = user.mustChangePassword
            // loginState is touched only when a password change is pending; otherwise whatever
            // login state was already there stays as it was.
            if (user.mustChangePassword) {
                _loginState.value = LoginUiState(mustChangePassword = true)
            }
            // Set last, so anyone waiting on sessionChecked already finds the role, id and
            // password-change flag filled in.
            _sessionChecked.value = true
        }
    }

    /** Same session restore as [checkAutoLogin], for screens that hold their own instance. */
    fun restoreSession() = checkAutoLogin()

    /**
     * A new attempt first replaces any earlier error or success with a bare loading state.
     */
    fun login(account: String, password: String) {
        viewModelScope.launch {
            _loginState.value = LoginUiState(isLoading = true)
            authRepository.login(account, password)
                .onSuccess { user ->
                    // Set before isLoggedIn: the host must never see a signed-in user without the
                    // pending password change (it would route past it, to the role's home or a link).
                    _needsPasswordChange.value = user.mustChangePassword
                    _isLoggedIn.value = true
                    _userRole.value = user.role
                    // The id is read from the repository after the login call, as in
                    // checkAutoLogin.
                    _userId.value = authRepository.getLoggedInUserId()
                    _loginState.value = LoginUiState(
                        isSuccess = true,
                        userRole = user.role,
                        mustChangePassword = user.mustChangePassword
                    )
                    // Also marks the session as checked, so a host waiting on sessionChecked moves
                    // on even if checkAutoLogin never ran.
                    _sessionChecked.value = true
                }
                .onFailure { e ->
                    _loginState.value = LoginUiState(
                        error = e.message ?: "登录失败",
                        errorCode = (e as? RemoteApiException)?.code
                    )
                }
        }
    }

    /** 清除登录错误提示 */
    fun clearError() {
        // Resets to the default state, which also drops a pending isSuccess or
        // mustChangePassword flag along with the error.
        _loginState.value = LoginUiState()
    }

    /**
     * Resets registration to its default state, dropping any notice or error from the last submit.
     */
    fun clearRegisterNotice() {
        _registerState.value = RegisterUiState()
    }

    fun clearPasswordResetNotice() {
        _passwordResetState.value = PasswordResetUiState()
    }

    fun clearEmailBindingNotice() {
        _emailBindingState.value = EmailBindingUiState()
    }

    /** 向指定邮箱发送绑定验证邮件 */
    fun requestEmailBinding(account: String, password: String, email: String) {
        viewModelScope.launch {
            _emailBindingState.value = EmailBindingUiState(isLoading = true)
            // Success sets codeSent to show that a verification email went out and the token or
            // code step comes next.
            authRepository.requestEmailBinding(account, password, email).fold(
                onSuccess = { notice ->
                    _emailBindingState.value = EmailBindingUiState(
                        message = notice,
                        codeSent = true
                    )
                },
                onFailure = { e ->
                    _emailBindingState.value = EmailBindingUiState(
                        error = e.message ?: "验证邮件发送失败，请稍后重试"
                    )
                }
            )
        }
    }

    /** 验证邮件中的令牌 */
    fun verifyEmailToken(token: String) {
        // The loading state here leaves codeSent false, and so does the failure state, so a failed
        // token check closes the code step.
        viewModelScope.launch {
            _emailBindingState.value = EmailBindingUiState(isLoading = true)
            authRepository.verifyEmailToken(token).fold(
                onSuccess = { notice ->
                    _emailBindingState.value = EmailBindingUiState(
                        message = notice,
                        completed = true
                    )
                },
                onFailure = { e ->
                    _emailBindingState.value = EmailBindingUiState(
                        error = e.message ?: "邮箱验证失败，链接可能已失效"
                    )
                }
            )
        }
    }

    /** 用验证邮件中的验证码验证 */
    fun verifyEmailCode(identifier: String, code: String) {
        viewModelScope.launch {
            // codeSent is kept true while loading, so the code entry stays open during the request
            // as well as after a failure.
            _emailBindingState.value = EmailBindingUiState(isLoading = true, codeSent = true)
            // On failure codeSent stays true so the code entry remains open for another try; a
            // failed token check leaves it false.
            authRepository.verifyEmailCode(identifier, code).fold(
                onSuccess = { notice ->
                    _emailBindingState.value = EmailBindingUiState(
                        message = notice,
                        completed = true
                    )
                },
                onFailure = { e ->
                    _emailBindingState.value = EmailBindingUiState(
                        error = e.message ?: "邮箱验证码无效或已过期",
                        codeSent = true
                    )
                }
            )
        }
    }

    /**
     * Success only sets a message and not completed; the reset itself finishes in
     * resetPasswordWithEmailCode or resetPasswordWithEmailToken.
     */
    fun requestPasswordReset(accountOrEmail: String) {
        viewModelScope.launch {
            _passwordResetState.value = PasswordResetUiState(isLoading = true)
            authRepository.requestPasswordResetCode(accountOrEmail).fold(
                onSuccess = { notice ->
                    _passwordResetState.value = PasswordResetUiState(message = notice)
                },
                onFailure = { e ->
                    _passwordResetState.value = PasswordResetUiState(
                        error = e.message ?: "验证码发送失败，请稍后重试"
                    )
                }
            )
        }
    }

    fun resetPasswordWithEmailCode(
        accountOrEmail: String,
        code: String,
        newPassword: String,
        confirmPassword: String
    ) {
        // The mismatch is caught before any coroutine starts, so no request is sent, yet
        // confirmPassword is still passed to the repository when the two values match.
        if (newPassword != confirmPassword) {
            _passwordResetState.value = PasswordResetUiState(error = "两次输入的新密码不一致")
            return
        }
        viewModelScope.launch {
            _passwordResetState.value = PasswordResetUiState(isLoading = true)
            authRepository.resetPasswordWithEmailCode(
                accountOrEmail = accountOrEmail,
                code = code,
                newPassword = newPassword,
                confirmPassword = confirmPassword
            ).fold(
                onSuccess = { notice ->
                    _passwordResetState.value = PasswordResetUiState(
                        message = notice,
                        completed = true
                    )
                },
                onFailure = { e ->
                    _passwordResetState.value = PasswordResetUiState(
                        error = e.message ?: "验证码无效或已过期"
                    )
                }
            )
        }
    }

    fun resetPasswordWithEmailToken(
        token: String,
        newPassword: String,
        confirmPassword: String
    ) {
        // Same early mismatch check as the code-based reset; both reset paths share
        // passwordResetState, so the latest call overwrites the other's outcome.
        if (newPassword != confirmPassword) {
            _passwordResetState.value = PasswordResetUiState(error = "两次输入的新密码不一致")
            return
        }
        viewModelScope.launch {
            _passwordResetState.value = PasswordResetUiState(isLoading = true)
            authRepository.resetPasswordWithEmailToken(
                token = token,
                newPassword = newPassword,
                confirmPassword = confirmPassword
            ).fold(
                onSuccess = { notice ->
                    _passwordResetState.value = PasswordResetUiState(
                        message = notice,
                        completed = true
                    )
                },
                onFailure = { e ->
                    _passwordResetState.value = PasswordResetUiState(
                        error = e.message ?: "重置失败，请检查邮件令牌是否有效"
                    )
                }
            )
        }
    }

    /**
     * A successful submit only stores the repository's notice and changes no session flow, so
     * registering does not sign the user in.
     */
    fun register(
        schoolCode: String,
        email: String,
        identityNumber: String,
        identityType: String,
        displayName: String,
        password: String
    ) {
        viewModelScope.launch {
            _registerState.value = RegisterUiState(isLoading = true)
            authRepository.register(
                schoolCode = schoolCode,
                email = email,
                identityNumber = identityNumber,
                identityType = identityType,
                displayName = displayName,
                password = password
            ).fold(
                onSuccess = { notice ->
                    _registerState.value = RegisterUiState(message = notice)
                },
                onFailure = { e ->
                    _registerState.value = RegisterUiState(error = e.message ?: "注册提交失败")
                }
            )
        }
    }

    /** 申请账号注销 */
    fun requestAccountDeletion(password: String) {
        // Deletion requests and cancellations share accountDeletionState, so a later cancel
        // replaces the notice of an earlier request.
        viewModelScope.launch {
            _accountDeletionState.value = AccountDeletionUiState(isLoading = true)
            authRepository.requestAccountDeletion(password).fold(
                onSuccess = { notice ->
                    _accountDeletionState.value = AccountDeletionUiState(message = notice)
                },
                onFailure = { e ->
                    _accountDeletionState.value = AccountDeletionUiState(error = e.message ?: "账号注销申请失败")
                }
            )
        }
    }

    /**
     * Takes no password, unlike the deletion request, and reports through the same state flow.
     */
    fun cancelAccountDeletion() {
        viewModelScope.launch {
            _accountDeletionState.value = AccountDeletionUiState(isLoading = true)
            authRepository.cancelAccountDeletion().fold(
                onSuccess = { notice ->
                    _accountDeletionState.value = AccountDeletionUiState(message = notice)
                },
                onFailure = { e ->
                    _accountDeletionState.value = AccountDeletionUiState(error = e.message ?: "撤销注销失败")
                }
            )
        }
    }

    /**
     * Unlike the reset methods, the mismatch check runs inside the coroutine, so the error appears
     * after launch and no repository call is made.
     */
    fun changePassword(currentPassword: String, newPassword: String, confirmPassword: String) {
        viewModelScope.launch {
            if (newPassword != confirmPassword) {
                _passwordChangeState.value = PasswordChangeUiState(error = "两次输入的新密码不一致")
                return@launch
            }
            _passwordChangeState.value = PasswordChangeUiState(isLoading = true)
            // On success the local session is cleared the same way logout clears it, setting
            // isLoggedIn to false, but authRepository.logout is not called here.
            authRepository.changePassword(currentPassword, newPassword).fold(
                onSuccess = { notice ->
                    _isLoggedIn.value = false
                    _userRole.value = ""
                    _userId.value = -1L
                    _needsPasswordChange.value = false
                    _loginState.value = LoginUiState()
                    _passwordChangeState.value = PasswordChangeUiState(
                        message = notice,
                        completed = true
                    )
                },
                onFailure = { e ->
                    _passwordChangeState.value = PasswordChangeUiState(error = e.message ?: "密码修改失败")
                }
            )
        }
    }

    /**
     * Resets the change-password state, including a completed flag, to its default.
     */
    fun clearPasswordChangeNotice() {
        _passwordChangeState.value = PasswordChangeUiState()
    }

    fun logout() {
        // Local state is cleared before the repository call, so the login screen that the caller
        // shows next finds no earlier sign-in.
        _isLoggedIn.value = false
        _userRole.value = ""
        _userId.value = -1L
        _needsPasswordChange.value = false
        _loginState.value = LoginUiState()
        // The repository sign-out runs afterwards in viewModelScope, and its result is not
        // checked.
        viewModelScope.launch {
            authRepository.logout()
        }
    }
}
