package com.ralvero.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ProcessLifecycleOwner
import com.ralvero.app.notification.LeaveNotificationActionReceiver
import com.ralvero.app.realtime.AppForegroundState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Token links handed to the app (APP4), realtime replay (APP6) and the reviewer's approval notification (APP8). */
@RunWith(RobolectricTestRunner::class)
class AppLinksAndNotificationsTest : AppTestSupport() {

    @Test
    fun app4_tokenLinksArrivingWhileOpenOpenTheirDialogs() {
        val controller = start()
        val activity = controller.get()
        // Right after a sign-in, a token link still shows login with its dialog, and login stays.
        activity.loginAs("student01")
        activity.waitUntil("student home") { hasContaining("你好，") }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("peita://reset-password?token=reset-token-1")))
        activity.waitFor("旧版 APP 重置证明")
        idle(50)
        assertTrue(activity.has("reset-token-1") && activity.has(LOGIN))
        // The dismissed token is dropped: the signed-in user is home again, and the next login shows no reset dialog.
        activity.tap("取消")
        activity.waitUntil("student home") { hasContaining("你好，") }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("peita://verify-email?token=verify-token-2")))
        activity.waitFor("验证令牌")
        idle(50)
        assertTrue(activity.has("verify-token-2") && !activity.has("旧版 APP 重置证明"))
    }

    @Test
    fun app6_eventMissedWhileSignedOutIsReplayedAtTheNextSignIn() {
        val activity = launch()
        activity.loginAs("counselor01")
        activity.waitFor("李思远")
        val student = serverLogin("student01")
        submitLeave(student, "参加竞赛")
        activity.waitFor("张同学")
        val cursor = activity.getSharedPreferences("qcm_realtime_cursor", 0)
        val seen = cursor.getString("last_event_id", null)!!
        // The counsellor's way out signs out; the next submission happens while nobody listens.
        activity.tap("返回")
        activity.waitFor(LOGIN)
        submitLeave(student, "社团活动")
        activity.loginAs("counselor01")
        // The next sign-in hands the server the last event seen (lastEventId), which replays the missed one.
        activity.waitUntil("missed event replayed") { cursor.getString("last_event_id", null) !in listOf(null, seen) }
    }

    @Test
    fun app8_reviewerInTheBackgroundGetsTheApprovalNotification() {
        val controller = start()
        val activity = controller.get()
        activity.loginAs("counselor01")
        activity.waitUntil("counsellor home") { hasContaining("请假审批中心") }
        controller.pause().stop()
        // See AppStartTest.app7: the process stop is handed to the app's observer by hand.
        AppForegroundState.onStop(ProcessLifecycleOwner.get())
        submitLeave(serverLogin("student01"), "复诊看牙医")
        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        activity.waitUntil("approval notification") { manager.allNotifications.any { it.channelId == "leave_approval" || it.actions?.size == 3 } }
        val notification = manager.allNotifications.first { it.actions?.size == 3 }
        assertEquals(listOf("批准", "驳回", "查看详情"), notification.actions.map { it.title.toString() })
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("张同学："))
        // Each of its links (批准 through its receiver) opens that request's detail, where 同意 / 不同意 are.
        val (approve, reject, detail) = notification.actions.map { shadowOf(it.actionIntent).savedIntent }
        LeaveNotificationActionReceiver().onReceive(activity.application, approve)
        listOf(shadowOf(activity.application).nextStartedActivity, reject, detail).forEach { link ->
            launch(link.dataString).waitUntil("detail from ${link.dataString}") { has("请假单详情") && has("不同意") && has("复诊看牙医") }
        }
    }
}
