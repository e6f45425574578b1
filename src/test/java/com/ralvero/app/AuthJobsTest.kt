/*
 * Runs each sign-in and account job end to end: a test launches MainActivity, types into fields
 * and taps buttons by their visible text, and waits for the replacement server's answer to show on
 * screen. Codes and link tokens that the app would mail are read from ReplacementServer.outbox,
 * whose last entry belongs to the step just before. Server-side checks go through serverPost and
 * serverGet with a token from serverLogin, as another user acting at the same time.
 * serverLoginError turns a login reply into its error code or null. openLink starts the app signed
 * out and then delivers a deep link as a new intent.
 */
package com.ralvero.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.content.Intent
import android.net.Uri
import com.ralvero.app.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ReplacementServer

/** Sign-in and account jobs AUTH2-AUTH11, through the login screen and the profile pages. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest : AppTestSupport() {

    @Test
    fun auth2_auth7_emailBindingRequiredOpensTheDialogAndBindsByCode() {
        val activity = launch()
        activity.waitFor(LOGIN)
        activity.type(ACCOUNT_FIELD, "nobind01")
        activity.type(PASSWORD_FIELD, PASSWORD)
        activity.click(LOGIN)
        // Signing in with an account that has no bound email opens the binding dialog instead of
        // the home screen.
        activity.waitFor("邮箱地址")
        activity.type("邮箱地址", "zhao.wb@qcm.edu.cn")
        // tap, unlike click, polls until a clickable node with this text exists, so it waits for
        // the dialog's button to compose.
        activity.tap("发送验证邮件")
        activity.waitFor("6 位验证码")
        // The resend button waits out its cooldown.
        activity.waitUntil("resend cooldown") { hasContaining("s 后重新发送") }
        // The last outbox entry is the mail that the send step above produced, and its code is
        // typed as a user copies it.
        activity.type("6 位验证码", ReplacementServer.outbox.last().code)
        activity.tap("验证邮箱")
        activity.waitFor("邮箱验证成功，请重新登录")
        activity.tap("完成")
        // No retyping: the login fields still hold the account and password typed before the
        // dialog opened.
        activity.click(LOGIN)
        activity.waitUntil("student home") { hasContaining("你好，") }
    }

    @Test
    fun auth3_registrationWaitsForAdminReview() {
        val activity = launch()
        activity.waitFor(LOGIN)
        activity.click("还没有账号，注册申请")
        activity.type("学号或教师工号", "20250001")
        activity.type("邮箱", "new.one@qcm.edu.cn")
        activity.type("真实姓名", "新同学")
        activity.type("密码（12-16 位）", NEW_PASSWORD)
        // The first node with a toggleable state is ticked by invoking its OnClick action
        // directly, and idle() lets the form recompose before it is submitted.
        activity.nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke(); idle()
        activity.tap("注册")
        activity.waitFor("注册申请已提交，正在等待管理员人工审核")
        // Until an admin reviews it, the new account gets this error code instead of a token.
        assertEquals("ACCOUNT_PENDING_REVIEW", serverLoginError("20250001", NEW_PASSWORD))
        // The admin reviews the application under the name given in the form.
        val pending = serverGet("/v1/admin/users?status=PENDING_REVIEW&q=20250001", serverLogin("platform01")).getJSONArray("data").getJSONObject(0)
        assertEquals("新同学", pending.getString("displayName"))
    }

    @Test
    fun auth4_initialPasswordMustBeChangedBeforeEntering() {
        // Opened from a link: the link waits behind the forced change and is followed after it.
        val activity = launch("peita://notifications/all")
        activity.waitFor(LOGIN)
        activity.type(ACCOUNT_FIELD, "newuser01")
        activity.type(PASSWORD_FIELD, PASSWORD)
        activity.click(LOGIN)
        activity.waitFor("修改初始密码")
        // Extra frames give a link that was followed too early time to show its screen before the
        // check below.
        idle()
        assertTrue(!activity.has("消息中心"))
        activity.type("临时密码", PASSWORD)
        activity.type("新密码", NEW_PASSWORD)
        activity.type("确认新密码", NEW_PASSWORD)
        activity.tap("保存并继续")
        activity.waitUntil("dialog closed") { !has("修改初始密码") }
        activity.loginAs("newuser01", NEW_PASSWORD)
        // The link from launch opens only now, after the forced change and a fresh sign-in.
        activity.waitFor("消息中心")
    }

    @Test
    fun auth5_forgottenPasswordIsResetWithTheMailedCode() {
        val activity = launch()
        activity.waitFor(LOGIN)
        activity.click("忘记密码")
        activity.type("账号或邮箱", "student03")
        activity.tap("发送验证码")
        activity.waitFor("6 位验证码")
        activity.type("6 位验证码", ReplacementServer.outbox.last().code)
        activity.type("新密码（12–16 位）", NEW_PASSWORD)
        activity.type("确认新密码", NEW_PASSWORD)
        activity.tap("重置密码")
        activity.waitFor("密码已重置，请使用新密码登录")
        activity.tap("完成")
        activity.loginAs("student03", NEW_PASSWORD)
    }

    @Test
    fun auth6_resetLinkTokenSetsANewPassword() {
        // Requests the reset mail on the server alone, so the outbox's last entry carries the link
        // token.
        serverPost("/v1/auth/password-reset/code", null, JSONObject().put("identifier", "student03"))
        val activity = openLink("peita://reset-password?token=" + ReplacementServer.outbox.last().linkToken)
        activity.waitFor("旧版 APP 重置证明")
        activity.type("新密码（12–16 位）", NEW_PASSWORD)
        activity.type("确认新密码", NEW_PASSWORD)
        activity.tap("重置密码")
        activity.waitFor("密码已重置，请使用新密码登录")
        activity.tap("完成")
        activity.loginAs("student03", NEW_PASSWORD)
    }

    @Test
    fun auth8_verificationLinkTokenBindsTheEmail() {
        // The binding is requested on the server only, and login keeps failing until the mailed
        // token is confirmed through the app.
        serverPost("/v1/auth/email-binding", null, JSONObject().put("identifier", "nobind01").put("password", PASSWORD).put("email", "zhao.wb@qcm.edu.cn"))
        assertEquals("EMAIL_VERIFICATION_REQUIRED", serverLoginError("nobind01", PASSWORD))
        val activity = openLink("peita://verify-email?token=" + ReplacementServer.outbox.last().linkToken)
        // The token comes from the link, so the test only confirms.
        activity.waitFor("验证令牌")
        activity.tap("验证邮箱")
        activity.waitFor("邮箱验证成功，请重新登录")
        activity.tap("完成")
        activity.loginAs("nobind01")
    }

    @Test
    fun auth9_adminChangesPasswordInSettings() {
        val activity = launch()
        activity.loginAs("platform01")
        activity.waitFor("系统设置")
        activity.click("系统设置")
        activity.tap("修改密码")
        activity.type("当前密码", PASSWORD)
        activity.type("新密码，至少 6 位", NEW_PASSWORD)
        activity.type("确认新密码", NEW_PASSWORD)
        activity.tap("保存")
        // Polls the server until the new password signs in, so the change is known to be stored
        // before the notice is checked.
        activity.waitUntil("server accepts the new password") { serverLoginError("platform01", NEW_PASSWORD) == null }
        // Closing the notice returns to login, where the new password signs in.
        activity.waitFor("密码已修改，请使用新密码重新登录")
        activity.tap("取消")
        activity.loginAs("platform01", NEW_PASSWORD)
        activity.waitFor("系统设置")
    }

    @Test
    fun auth10_auth11_studentRequestsAndCancelsAccountDeletion() {
        val activity = launch()
        activity.loginAs("student01")
        activity.waitFor("我的")
        activity.click("我的")
        // The deletion card may lie below the visible page: each failed check scrolls the last
        // scrollable node by 600 px and returns false, so waitUntil polls again until the card's
        // text appears.
        activity.waitUntil("deletion card") {
            has("申请注销账号") || run { nodes().lastOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                ?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, 600f); false }
        }
        activity.tap("申请注销账号")
        activity.type("当前密码", PASSWORD)
        activity.tap("确认申请")
        activity.waitFor("注销申请已提交，7 天内可撤销")
        activity.tap("取消注销申请")
        activity.waitFor("已撤销注销申请")
    }

    /**
     * Hands [link] to the running app, as a tap on the mail's link does.
     */
    private fun openLink(link: String): MainActivity {
        // Starts signed out and waits for login, so the link reaches an activity that is already
        // running rather than its creating intent.
        val controller = start()
        controller.get().waitFor(LOGIN)
        // newIntent hands the VIEW intent to the existing activity, as Android does for a running
        // activity.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // Let the navigation to login end its cross-fade (frames run only as idle() moves the clock),
        // so that the fields typed into are those of the login that stays.
        idle(50)
        return controller.get()
    }

    private fun serverLoginError(account: String, password: String): String? {
        val reply = serverPost("/v1/auth/login", null, JSONObject().put("schoolCode", "QCM").put("identifier", account).put("password", password))
        // A reply whose data holds an accessToken gives null; otherwise the reply's code is
        // returned, for example ACCOUNT_PENDING_REVIEW, or an empty string if the reply has no
        // code.
        return if (reply.optJSONObject("data")?.has("accessToken") == true) null else reply.optString("code")
    }

    private companion object {
        /**
         * At 14 characters, this password meets the 12–16 length rule that the reset and
         * registration forms show.
         */
        const val NEW_PASSWORD = "Fresh@2026pass"
    }
}
