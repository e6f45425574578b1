package com.ralvero.app

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** APP5: the notification permission prompt (API 33+), asked once per install. */
@RunWith(RobolectricTestRunner::class)
class AppPermissionTest : AppTestSupport() {

    @Test
    fun app5_notificationPermissionIsAskedOnce() {
        val first = launch(askForNotifications = true)
        first.loginAs("student01")
        first.waitFor("接收平台通知")
        first.click("允许")
        val request = shadowOf(first).lastRequestedPermission
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in request.requestedPermissions)
        // The user declines: the prompt closes, and the next start does not ask again.
        @Suppress("DEPRECATION")
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)); idle()
        first.waitUntil("prompt closed") { !has("接收平台通知") }
        val second = launch(askForNotifications = true)
        second.waitFor("校园成长 · 首页")
        assertTrue(!second.has("接收平台通知"))
    }
}
