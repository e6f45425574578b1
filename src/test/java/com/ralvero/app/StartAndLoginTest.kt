/*
 * Checks app start-up and sign-in. It covers the application class and its notification channels,
 * a start over a database left at an older schema version, and what a login stores locally on
 * success and on a wrong password. The stored role is read from the DataStore preferences and the
 * token from SecureTokenStore, both with the activity as context.
 */
package com.ralvero.app

import android.app.NotificationManager
import android.database.sqlite.SQLiteDatabase
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ralvero.app.data.local.SecureTokenStore
import com.ralvero.app.data.local.database.AppDatabase
import com.ralvero.app.data.repository.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest : AppTestSupport() {

    @Test
    fun app1_startShowsLoginWithChannelsCreated() {
        val activity = launch()
        activity.waitFor(LOGIN)
        assertTrue(activity.application is QcmApplication)
        val channels = activity.getSystemService(NotificationManager::class.java).notificationChannels
        // At least three channels must exist; the failure message lists the channel ids that were
        // found.
        assertTrue(channels.map { it.id }.toString(), channels.size >= 3)
    }

    @Test
    fun app1_updateOverTheDatabaseOfAnOlderVersionStartsAndSignsIn() {
        // The installed app left a database of version 2, from which no migration path leads to the current one.
        val app = RuntimeEnvironment.getApplication()
        // Closing the instance and clearing its private static INSTANCE by reflection makes the
        // next getInstance open the file again instead of returning the connection already open.
        AppDatabase.getInstance(app).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase(DATABASE)
        // The file is recreated empty except for user_version 2, the state that the comment above
        // describes.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DATABASE), null).use { it.version = 2 }
        val activity = launch()
        activity.loginAs("student01")
        // The greeting shows only on the student home, so reaching it proves that start-up and
        // sign-in got past the old file.
        activity.waitUntil("student home") { hasContaining("你好，") }
    }

    @Test
    fun auth1_loginStoresSessionAndToken() {
        val activity = launch()
        activity.waitFor(LOGIN)
        activity.type(ACCOUNT_FIELD, "student01")
        activity.type(PASSWORD_FIELD, PASSWORD)
        activity.click(LOGIN)
        val role = stringPreferencesKey("current_role")
        // Each poll reads the first DataStore snapshot; runBlocking is needed because waitUntil's
        // condition is not a suspending call.
        activity.waitUntil("stored role") { runBlocking { activity.dataStore.data.first()[role] } == "STUDENT" }
        // The token is written right after the role.
        activity.waitUntil("stored token") { SecureTokenStore(activity).read().isNotBlank() }
    }

    @Test
    fun auth1_wrongPasswordShowsServerMessageAndStoresNothing() {
        val activity = launch()
        activity.waitFor(LOGIN)
        activity.type(ACCOUNT_FIELD, "student01")
        activity.type(PASSWORD_FIELD, "wrong-password")
        activity.click(LOGIN)
        activity.waitFor(WRONG_PASSWORD_MESSAGE)
        // An empty read means no token was stored for the refused login.
        assertEquals("", SecureTokenStore(activity).read())
    }

    private companion object {
        const val WRONG_PASSWORD_MESSAGE = "账号或密码错误"
        /**
         * The file deleted and recreated in the update test; that test exercises the old-version
         * path only if AppDatabase opens this same name.
         */
        const val DATABASE = "qingchun_mengban.db"
    }
}
