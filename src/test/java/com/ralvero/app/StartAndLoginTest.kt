package com.ralvero.app

import android.app.NotificationManager
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ralvero.app.data.local.SecureTokenStore
import com.ralvero.app.data.repository.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest : AppTestSupport() {

    private val account = "\u5b66\u53f7/\u8d26\u53f7"
    private val password = "\u5bc6\u7801"
    private val loginButton = "\u767b\u5f55"

    @Test
    fun app1_startShowsLoginWithChannelsCreated() {
        val activity = launch()
        activity.waitFor(loginButton)
        assertTrue(activity.application is QcmApplication)
        val channels = activity.getSystemService(NotificationManager::class.java).notificationChannels
        assertTrue(channels.map { it.id }.toString(), channels.size >= 3)
    }

    @Test
    fun auth1_loginStoresSessionAndToken() {
        val activity = launch()
        activity.waitFor(loginButton)
        activity.type(account, "student01")
        activity.type(password, "Qcm@2026")
        activity.click(loginButton)
        val role = stringPreferencesKey("current_role")
        activity.waitUntil("stored role") { runBlocking { activity.dataStore.data.first()[role] } == "STUDENT" }
        assertTrue(SecureTokenStore(activity).read().isNotBlank())
    }

    @Test
    fun auth1_wrongPasswordShowsServerMessageAndStoresNothing() {
        val activity = launch()
        activity.waitFor(loginButton)
        activity.type(account, "student01")
        activity.type(password, "wrong-password")
        activity.click(loginButton)
        activity.waitFor(WRONG_PASSWORD_MESSAGE)
        assertEquals("", SecureTokenStore(activity).read())
    }

    private companion object {
        const val WRONG_PASSWORD_MESSAGE = "账号或密码错误"
    }
}
