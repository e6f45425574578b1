/*
 * Keeps the signed-in session in step across three stores: a Preferences DataStore holding local
 * user id, role and remote user id, the secure token store holding the access token, and the
 * realtime client connection. login fills all three from a successful API result. The token-based
 * calls read the token back from the secure store and pass it to the API. Registration and
 * account-recovery calls forward straight to the API client. clearLocalSession resets all three
 * stores together, so a failed restore or a logout leaves no partial session behind.
 */
package com.ralvero.app.data.repository

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.ralvero.app.data.local.SecureTokenStore
import com.ralvero.app.data.local.dao.TemporaryAdminDao
import com.ralvero.app.data.local.dao.UserDao
import com.ralvero.app.data.local.entity.UserEntity
import com.ralvero.app.data.remote.*
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.remote.RemoteCurrentUser
import com.ralvero.app.data.remote.RemoteLoginResult
import com.ralvero.app.domain.model.UserRole
import com.ralvero.app.realtime.RealtimeEventClient

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val userDao: UserDao,
    private val temporaryAdminDao: TemporaryAdminDao,
    private val apiClient: QcmApiClient,
    private val secureTokenStore: SecureTokenStore,
    private val realtimeEventClient: RealtimeEventClient,
) {

    companion object {
        private val KEY_USER_ID = longPreferencesKey("logged_in_user_id")
        private val KEY_CURRENT_ROLE = stringPreferencesKey("current_role")
        private val KEY_REMOTE_USER_ID = stringPreferencesKey("remote_user_id")
    }

    private val dataStore: DataStore<Preferences> = context.dataStore

    /**
     * Emits -1 when no user id is stored, for example after the DataStore has been cleared;
     * restoreSession treats any value of 0 or less as no session.
     */
    val currentUserId: Flow<Long> = dataStore.data.map { it[KEY_USER_ID] ?: -1L }

    /**
     * Emits an empty string when no role is stored, so callers must handle "" as no role.
     */
    val currentRole: Flow<String> = dataStore.data.map { it[KEY_CURRENT_ROLE] ?: "" }

    suspend fun login(account: String, password: String): Result<RemoteLoginResult> {
        // On API failure it returns at once, so no local state, token or realtime connection is
        // touched.
        val loginResult = apiClient.login(account, password).getOrElse { return Result.failure(it) }
        val now = System.currentTimeMillis()
        // Called with the same timestamp that is later stored as the cached user's createdAt.
        temporaryAdminDao.expireAll(now)

        // The signed-in account is cached locally under a fixed id
        val localUser = UserEntity(
            id = 1,
            account = account,
            displayName = loginResult.displayName.ifBlank { "成员" },
            role = loginResult.role,
            schoolId = 1,
            createdAt = now,
        )

        userDao.insert(localUser)

        // The stored local id is always 1, taken from localUser. The server's user id is kept
        // separately as a string under KEY_REMOTE_USER_ID.
        dataStore.edit { prefs ->
            prefs[KEY_USER_ID] = localUser.id
            prefs[KEY_CURRENT_ROLE] = loginResult.role
            prefs[KEY_REMOTE_USER_ID] = loginResult.userId
        }
        // The token is stored before the realtime client starts with the same token. A later
        // getAccessToken or restoreSession reads it from here.
        secureTokenStore.write(loginResult.accessToken)
        realtimeEventClient.start(loginResult.accessToken)
        return Result.success(loginResult)
    }

    suspend fun getLoggedInUserId(): Long = currentUserId.first()

    suspend fun getCurrentRoleCode(): String = currentRole.first()

    suspend fun getAccessToken(): String = secureTokenStore.read()

    suspend fun getUserById(userId: Long) = userDao.findById(userId)

    suspend fun register(
        schoolCode: String,
        email: String,
        identityNumber: String,
        identityType: String,
        displayName: String,
        password: String,
    ): Result<String> {
        return apiClient.register(
            schoolCode = schoolCode,
            email = email,
            identityNumber = identityNumber,
            identityType = identityType,
            displayName = displayName,
            password = password,
        )
    }

    suspend fun requestPasswordResetCode(accountOrEmail: String): Result<String> {
        return apiClient.requestPasswordResetCode(accountOrEmail)
    }

    suspend fun requestEmailBinding(account: String, password: String, email: String): Result<String> {
        return apiClient.requestEmailBinding(account, password, email)
    }

    suspend fun verifyEmailToken(token: String): Result<String> {
        return apiClient.verifyEmailToken(token)
    }

    suspend fun verifyEmailCode(identifier: String, code: String): Result<String> {
        return apiClient.verifyEmailCode(identifier, code)
    }

    suspend fun resetPasswordWithEmailToken(
        token: String,
        newPassword: String,
        confirmPassword: String,
    ): Result<String> {
        return apiClient.resetPasswordWithEmailToken(token, newPassword, confirmPassword)
    }

    suspend fun resetPasswordWithEmailCode(
        accountOrEmail: String,
        code: String,
        newPassword: String,
        confirmPassword: String,
    ): Result<String> {
        return apiClient.resetPasswordWithEmailCode(accountOrEmail, code, newPassword, confirmPassword)
    }

    /**
     * Only the role preference changes. The cached UserEntity and the server are not updated, so
     * currentRole can differ from the role given at login.
     */
    suspend fun switchRole(newRole: UserRole) {
        dataStore.edit { prefs ->
            prefs[KEY_CURRENT_ROLE] = newRole.code
        }
    }

    suspend fun requestAccountDeletion(password: String): Result<String> {
        val token = secureTokenStore.read()
        // A blank token means no active session, so this fails locally without any network call.
        // The same guard appears in the other token-based calls below.
        if (token.isBlank()) {
            return Result.failure(Exception("登录状态已失效，请重新登录"))
        }
        return apiClient.requestAccountDeletion(token, password)
    }

    suspend fun cancelAccountDeletion(): Result<String> {
        val token = secureTokenStore.read()
        if (token.isBlank()) {
            return Result.failure(Exception("登录状态已失效，请重新登录"))
        }
        return apiClient.cancelAccountDeletion(token)
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): Result<String> {
        val token = secureTokenStore.read()
        if (token.isBlank()) {
            return Result.failure(Exception("登录状态已失效，请重新登录"))
        }
        val result = apiClient.changePassword(token, currentPassword, newPassword)
        // After a successful change, the DataStore and the token are both cleared, so the user
        // must log in again. Together these two calls empty what login wrote.
        if (result.isSuccess) {
            dataStore.edit { it.clear() }
            secureTokenStore.clear()
        }
        return result
    }

    suspend fun restoreSession(): Result<RemoteCurrentUser> {
        val token = secureTokenStore.read()
        val userId = currentUserId.first()
        // Both checks must pass. For example, after logout the user id reads -1 and the token is
        // blank, so this clears again and fails.
        if (token.isBlank() || userId <= 0L) {
            clearLocalSession()
            return Result.failure(Exception("没有可恢复的登录状态"))
        }

        // The server result is returned unchanged. Realtime starts only on success, and any
        // failure clears the whole local session.
        return apiClient.getCurrentUser(token).also { result ->
            if (result.isSuccess) {
                realtimeEventClient.start(token)
            }
            result.exceptionOrNull()?.let { clearLocalSession() }
        }
    }

    suspend fun logout() {
        val token = secureTokenStore.read()
        if (token.isNotBlank()) {
            // The remote logout result is not checked; local cleanup below runs whether or not the
            // call succeeded.
            apiClient.logout(token)
        }
        realtimeEventClient.stop()
        clearLocalSession()
    }

    /**
     * Stops realtime first and then wipes the DataStore and the token, so that currentUserId
     * afterwards emits -1.
     */
    private suspend fun clearLocalSession() {
        realtimeEventClient.stop()
        dataStore.edit { it.clear() }
        secureTokenStore.clear()
    }
}
