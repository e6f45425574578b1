package com.ralvero.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ralvero.app.data.local.SecureTokenStore
import com.ralvero.app.data.repository.dataStore
import com.ralvero.app.realtime.AppForegroundState
import com.ralvero.app.ui.MainActivity
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as its users start it: session restore, role routing, logout, deep links, background notifications. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTestSupport() {

    @Test
    fun app2_restoredSessionRoutesStraightToTheRolesHome() {
        val first = launch()
        first.loginAs("student01")
        first.waitUntil("student home") { hasContaining("你好，") }
        // A new start of the app finds the stored session, checks it with the server and skips login.
        val again = launch()
        again.waitUntil("restored student home") { hasContaining("你好，") }
        assertTrue(!again.has(LOGIN))
    }

    @Test
    fun app2_storedSessionTheServerNoLongerKnowsLandsOnLogin() {
        val first = launch()
        first.loginAs("student01")
        first.waitUntil("stored token") { SecureTokenStore(this).read().isNotBlank() }
        // The server forgets the token (401 UNAUTHORIZED from then on): the next start shows login.
        serverPost("/v1/auth/logout", SecureTokenStore(first).read(), JSONObject())
        val again = launch()
        again.waitFor(LOGIN)
        again.waitUntil("cleared token") { SecureTokenStore(this).read().isEmpty() }
    }

    @Test
    fun app2_loginLandsEachRoleOnItsHome() {
        mapOf(
            "teacher01" to "教师工作台",
            "counselor01" to "请假审批中心",
            "platform01" to "用户管理",
        ).forEach { (account, home) ->
            val activity = launch()
            activity.loginAs(account)
            activity.waitUntil("$account home") { hasContaining(home) }
            activity.logoutFromStorage()
        }
    }

    @Test
    fun auth12_logoutClearsTheSessionAndReturnsToLogin() {
        val activity = launch()
        activity.loginAs("platform01")
        activity.waitFor("退出登录")
        activity.click("退出登录")
        activity.waitFor(LOGIN)
        val role = stringPreferencesKey("current_role")
        // The role goes first, then the token (AuthRepository.clearLocalSession).
        activity.waitUntil("cleared session") { runBlocking { dataStore.data.first()[role] } == null && SecureTokenStore(this).read().isEmpty() }
        // Login stays for the next account; the counsellor's way out, the back arrow, signs out too.
        activity.loginAs("counselor01")
        activity.waitFor("请假审批中心")
        activity.waitUntil("stored token") { SecureTokenStore(this).read().isNotBlank() }
        val token = SecureTokenStore(activity).read()
        activity.click("返回")
        activity.waitFor(LOGIN)
        activity.waitUntil("counsellor signed out") { SecureTokenStore(this).read().isEmpty() }
        assertEquals("UNAUTHORIZED", serverGet("/v1/auth/me", token).getString("code"))
    }

    @Test
    fun app3_leaveDeepLinkOpensItsDetailAfterSignIn() {
        val activity = launch("peita://leave/detail/lv-1")
        activity.loginAs("counselor01")
        activity.waitFor("请假单详情")
        // Followed once only: back to the list, out, and the student's sign-in lands on her home.
        activity.click("返回")
        activity.waitUntil("counsellor home") { !has("请假单详情") }
        activity.click("返回")
        activity.loginAs("student02")
        activity.waitUntil("student home") { hasContaining("你好，") }
        idle()
        assertTrue(!activity.has("请假 / 晚归中心"))
    }

    @Test
    fun app3_linkArrivingWhileOpenIsFollowed() {
        val controller = start()
        controller.get().loginAs("counselor01")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("peita://leave/detail/lv-1")))
        controller.get().waitFor("请假单详情")
    }

    @Test
    fun app7_leaveDecisionInTheBackgroundPostsANotification() {
        val controller = start()
        val activity = controller.get()
        activity.loginAs("student02")
        activity.waitUntil("student home") { hasContaining("你好，") }
        controller.pause().stop()
        // ProcessLifecycleOwner is a static singleton that Robolectric binds to the first test's
        // application only (robolectric#5080), so the process stop is handed to the app's observer.
        AppForegroundState.onStop(ProcessLifecycleOwner.get())
        val counselor = serverLogin("counselor01")
        serverPost("/v1/leave-requests/lv-1/approve", counselor, JSONObject().put("opinion", "同意"))
        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        activity.waitUntil("leave notification") { manager.allNotifications.isNotEmpty() }
        assertEquals(R.drawable.ic_notification, manager.allNotifications[0].smallIcon.resId)
    }

    private fun MainActivity.logoutFromStorage() {
        runBlocking { dataStore.edit { it.clear() } }
        SecureTokenStore(this).clear()
    }
}
