package com.ralvero.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.startup.InitializationProvider
import com.ralvero.app.data.local.database.AppDatabase
import com.ralvero.app.data.repository.dataStore
import com.ralvero.app.ui.MainActivity
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import stubs.AndroidKeyStoreStandIn
import stubs.ReplacementServer
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.concurrent.thread
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Starts the app as its users start it: the replacement server (stubs/) on the port that the
 * app's settings name, then MainActivity under Robolectric. Compose is driven through its
 * semantics tree (ui-test-junit4 is not served here).
 */
abstract class AppTestSupport {

    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun startServer() {
        AndroidKeyStoreStandIn.install()
        ReplacementServer.ensureStarted()
        ReplacementServer.reset()
        // Frames come only when idle() moves the clock: an endless animation (the pet stage) can't
        // keep the main looper busy, and no frame is left pending for the next test.
        ShadowChoreographer.setPaused(true)
        rescheduleComposeDispatcher()
        // The session DataStore and the Room database are process-wide singletons: start each test
        // signed out, with an empty local cache, as a new install.
        val app = RuntimeEnvironment.getApplication()
        runBlocking { app.dataStore.edit { it.clear() } }
        thread { AppDatabase.getInstance(app).clearAllTables() }.join()
    }

    /**
     * Compose's main dispatcher is process-wide and outlives Robolectric's reset of the main looper and
     * choreographer between tests: a task or frame that it had scheduled then is dropped while its flags
     * still say scheduled, and no later test would get a frame. Clear the flags and schedule again.
     */
    private fun rescheduleComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** Tears down every activity the test started, so that no Compose frame or effect outlives it. */
    @After
    fun closeActivities() {
        controllers.reversed().forEach { c -> runCatching { c.pause() }; runCatching { c.stop() }; runCatching { c.destroy() } }
        controllers.clear()
        idle()
    }

    /** Launches MainActivity, with [link] as its intent's data; the notification permission is granted unless [askForNotifications]. */
    fun launch(link: String? = null, askForNotifications: Boolean = false): MainActivity = start(link, askForNotifications).get()

    fun start(link: String? = null, askForNotifications: Boolean = false): ActivityController<MainActivity> {
        if (!askForNotifications) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Robolectric never creates manifest <provider>s: start androidx.startup's by hand so the
        // process lifecycle (foreground tracking) runs as on a device.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ralvero.app.androidx-startup")
        val intent = Intent(Intent.ACTION_MAIN).apply { link?.let { action = Intent.ACTION_VIEW; data = Uri.parse(it) } }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controllers += it; idle() }
    }

    fun idle(times: Int = 10) = repeat(times) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun composeRoots(views: List<View>): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        views.forEach(::walk)
        // Compose measures pending changes in its draw pass, which never runs here: lay out first.
        out.forEach { it.measureAndLayoutForTest() }
        return out
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    fun MainActivity.nodes(): List<SemanticsNode> {
        val windows = mutableListOf(window.decorView)
        // Every dialog still showing, oldest first (a confirmation may sit over a detail dialog).
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d -> d.window?.decorView?.let { windows += it } }
        return composeRoots(windows).flatMap { it.semanticsOwner.rootSemanticsNode.all() }
    }

    fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun MainActivity.has(text: String) = nodes().any { n -> n.texts().any { it == text } }

    fun MainActivity.hasContaining(text: String) = nodes().any { n -> n.texts().any { it.contains(text) } }

    fun MainActivity.find(text: String): SemanticsNode = nodes().firstOrNull { n -> n.texts().any { it == text } }
        ?: error("no node '$text' in ${nodes().flatMap { it.texts() }}")

    /** Waits (real time, for the server and the app's background threads) until [check] holds. */
    fun MainActivity.waitUntil(what: String, timeoutMs: Long = 10_000, check: MainActivity.() -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            if (System.currentTimeMillis() > end) error("timed out waiting for $what; screen: ${nodes().flatMap { it.texts() }}")
            Thread.sleep(20); idle(2)
        }
    }

    fun MainActivity.waitFor(text: String, timeoutMs: Long = 10_000) = waitUntil("'$text'", timeoutMs) { has(text) }

    fun MainActivity.click(text: String) {
        find(text).config[SemanticsActions.OnClick].action!!.invoke(); idle()
    }

    /** Types into the editable field whose (merged) texts include [label]. */
    fun MainActivity.type(label: String, value: String) {
        val field = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsActions.SetText) != null && n.texts().any { it == label } }
            ?: error("no field '$label' in ${nodes().flatMap { it.texts() }}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value)); idle()
    }

    /** Clicks the [index]-th clickable node that shows [text], once there is one (a dialog's title may carry the same text). */
    fun MainActivity.tap(text: String, index: Int = 0) {
        fun matches() = nodes().filter { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.texts().any { it == text } }
        waitUntil("clickable '$text'") { matches().size > index }
        matches()[index].config[SemanticsActions.OnClick].action!!.invoke(); idle()
    }

    private val http = OkHttpClient()

    /** Calls the replacement server directly, as another member of the school acting meanwhile. */
    fun serverCall(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject {
        val request = Request.Builder().url(RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        http.newCall(request).execute().use { return JSONObject(it.body!!.string()) }
    }

    fun serverGet(path: String, token: String): JSONObject = serverCall("GET", path, token)

    fun serverPost(path: String, token: String?, body: JSONObject): JSONObject = serverCall("POST", path, token, body)

    fun serverLogin(account: String): String =
        serverPost("/v1/auth/login", null, JSONObject().put("schoolCode", "QCM").put("identifier", account).put("password", PASSWORD))
            .getJSONObject("data").getString("accessToken")

    /** A student's leave request, three days ahead, created and submitted through the server. */
    fun submitLeave(student: String, reason: String) {
        val start = Instant.now().plus(3, ChronoUnit.DAYS)
        val draft = serverPost("/v1/leave-requests", student, JSONObject().put("leaveType", "SICK")
            .put("startsAt", start.toString()).put("endsAt", start.plus(2, ChronoUnit.HOURS).toString()).put("reason", reason))
        serverPost("/v1/leave-requests/${draft.getJSONObject("data").getString("id")}/submit", student, JSONObject())
    }

    /** Signs in through the login screen with a seeded account. */
    fun MainActivity.loginAs(account: String, password: String = PASSWORD) {
        waitFor(LOGIN)
        type(ACCOUNT_FIELD, account)
        type(PASSWORD_FIELD, password)
        click(LOGIN)
        waitUntil("sign-in of $account") { !has(LOGIN) }
    }

    companion object {
        const val PASSWORD = "Qcm@2026"
        const val LOGIN = "\u767b\u5f55"
        const val ACCOUNT_FIELD = "\u5b66\u53f7/\u8d26\u53f7"
        const val PASSWORD_FIELD = "\u5bc6\u7801"
    }

    /**
     * The JVM's HttpURLConnection (under Robolectric) refuses PATCH, which Android's accepts and the
     * app's client sends: let the JVM's list of methods hold PATCH in TRACE's place (unused here).
     */
    @Before
    fun allowPatchRequests() {
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null)
        val field = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
        val base = unsafe.javaClass.getMethod("staticFieldBase", java.lang.reflect.Field::class.java).invoke(unsafe, field)
        val offset = unsafe.javaClass.getMethod("staticFieldOffset", java.lang.reflect.Field::class.java).invoke(unsafe, field) as Long
        @Suppress("UNCHECKED_CAST")
        val methods = unsafe.javaClass.getMethod("getObject", Any::class.java, Long::class.javaPrimitiveType).invoke(unsafe, base, offset) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}
