/*
 * Drives the leave screens of MainActivity under Robolectric as seeded students, counsellors and a
 * teacher, and checks each outcome both on screen and on the replacement server. When a test needs
 * an earlier state, it sets that state directly with serverPost and a token from serverLogin: an
 * approval, a withdrawal or a fresh submission. It does this before the app is launched or while a
 * screen is open, so the UI must pick up changes made outside it. The private helpers read results
 * back: button finds a clickable node by its exact text, and leaveStatus asks the server for one
 * request's status as counselor01.
 */
package com.ralvero.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ralvero.app.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Leave jobs LEAVE1-LEAVE8: the student's requests, the reviewers' queue, details and realtime reloads. */
@RunWith(RobolectricTestRunner::class)
class LeaveJobsTest : AppTestSupport() {

    @Test
    fun leave1_studentSeesOwnRequests() {
        val activity = launch()
        activity.loginAs("student01")
        // The home entry appears only once sign-in has finished, so waiting for it comes before
        // clicking it.
        activity.waitFor("请假")
        activity.click("请假")
        activity.waitFor("请假 / 晚归中心")
        activity.waitFor("发烧就医")
        // 回家办理身份证 is lv-1, which belongs to student02 in the leave3 test, so it must not appear in
        // student01's own list.
        assertTrue(!activity.has("回家办理身份证"))
    }

    @Test
    fun leave2_leave3_draftIsValidatedSubmittedAndWithdrawn() {
        val activity = launch()
        activity.loginAs("student03")
        activity.click("请假")
        // student03 starts with no requests, so the empty-state text shows that the list has
        // loaded before the form is opened.
        activity.waitFor("还没有请假记录")
        activity.tap("发起申请")
        activity.type("原因", "牙")
        // The Disabled property is set only while the button can't be pressed, so a non-null value
        // means the one-letter reason is refused before anything is sent.
        assertTrue("a one-letter reason can't be sent", activity.button("提交").config.getOrNull(SemanticsProperties.Disabled) != null)
        activity.type("原因", "复诊看牙医")
        activity.tap("提交")
        activity.waitFor("复诊看牙医")
        // The second 提交 acts on the request now listed, and only after it does the 撤回 action
        // appear.
        activity.tap("提交")
        activity.waitFor("撤回")
        activity.tap("撤回")
        // A withdrawn request offers neither action, so the wait checks that both buttons are gone
        // rather than looking for a status label.
        activity.waitUntil("withdrawn") { !has("撤回") && !has("提交") }
        // data[0] is student03's only request, because the list was empty when the test began.
        val mine = serverGet("/v1/leave-requests", serverLogin("student03")).getJSONArray("data").getJSONObject(0)
        assertEquals("WITHDRAWN", mine.getString("status"))
    }

    @Test
    fun leave3_approvedLeaveIsCancelledByTheStudent() {
        // Approving lv-1 on the server first gives student02 an approved request, the state in
        // which 取消 is offered.
        serverPost("/v1/leave-requests/lv-1/approve", serverLogin("counselor01"), JSONObject().put("opinion", "同意"))
        val activity = launch()
        activity.loginAs("student02")
        activity.click("请假")
        activity.waitFor("回家办理身份证")
        activity.tap("取消")
        // The condition polls the server, so the test passes only once the cancellation has been
        // stored there.
        activity.waitUntil("cancelled") { leaveStatus("lv-1") == "CANCELLED" }
    }

    @Test
    fun leave4_leave5_leave8_counsellorRejectsWithAReasonAndSeesFeedback() {
        val activity = launch()
        activity.loginAs("counselor01")
        activity.waitFor("李思远")
        activity.tap("审批")
        activity.waitFor("确认批准请假")
        // The approval dialog opens on approving, as its confirmation text shows, and this action
        // switches it to rejecting.
        activity.tap("改为驳回此请假")
        // Same Disabled check as in the draft test: with the reason still empty, the rejection
        // can't be sent.
        assertTrue("a rejection needs a reason", activity.button("提交驳回").config.getOrNull(SemanticsProperties.Disabled) != null)
        activity.type("驳回原因（必填）", "材料不全")
        activity.tap("提交驳回")
        activity.waitFor("审批已完成")
        assertEquals("REJECTED", leaveStatus("lv-1"))
    }

    @Test
    fun leave5_leave8_refusedReviewShowsTheServersError() {
        val activity = launch()
        activity.loginAs("counselor01")
        activity.waitFor("李思远")
        activity.tap("审批")
        activity.waitFor("确认批准请假")
        // Meanwhile the student withdraws it: the approval sent with the old version is refused.
        serverPost("/v1/leave-requests/lv-1/withdraw", serverLogin("student02"), JSONObject())
        activity.tap("提交批准")
        // The screen shows the server's refusal text rather than a generic failure.
        activity.waitFor("请假申请已被更新，请刷新后重试")
        // The withdrawal made behind the dialog still stands after the refused approval.
        assertEquals("WITHDRAWN", leaveStatus("lv-1"))
    }

    @Test
    fun leave5_counsellorApprovesFromTheDetail() {
        val activity = launch()
        activity.loginAs("counselor01")
        activity.waitFor("李思远")
        activity.tap("详情")
        activity.waitFor("请假单详情")
        activity.tap("同意")
        activity.type("审核意见（可选）", "注意安全")
        activity.tap("提交批准")
        // APPROVED_PENDING_START is the status that an approval gives lv-1 in the seeded data.
        activity.waitUntil("approved") { leaveStatus("lv-1") == "APPROVED_PENDING_START" }
    }

    @Test
    fun leave6_detailLinkShowsTheApprovalHistory() {
        serverPost("/v1/leave-requests/lv-1/approve", serverLogin("counselor01"), JSONObject().put("opinion", "路上注意安全"))
        // The deep link is passed at launch; after sign-in the app lands on that request's detail
        // instead of the home screen.
        val activity = launch("peita://leave/detail/lv-1")
        activity.loginAs("student02")
        activity.waitFor("请假单详情")
        activity.waitFor("已批准·待生效")
        // The detail shows both the server status label and the derived display status of the same
        // request.
        activity.waitFor("请假中") // its display status
        // The opinions sit at the end of the detail's own list.
        activity.waitUntil("approval history") {
            // Each poll either finds the heading or scrolls the last scrollable node 400 px down
            // (ScrollBy takes x, then y) and returns false, so waitUntil tries again after the
            // scroll.
            has("审批意见") || run { nodes().lastOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                ?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, 400f); false }
        }
        activity.waitFor("路上注意安全")
    }

    @Test
    fun leave7_teacherTodayViewShowsClassSummaries() {
        val activity = launch()
        activity.loginAs("teacher01")
        activity.waitFor("今日请假")
        activity.click("今日请假")
        activity.waitFor("今日请假概况")
        activity.waitFor("计算机2301班")
        // The counsellor section loads after the class summaries, so it is polled for rather than
        // expected at once.
        activity.waitUntil("counsellor section") { has("今日请假申请") }
    }

    @Test
    fun leave8_reviewerListReloadsOnARealtimeSubmission() {
        val activity = launch()
        activity.loginAs("counselor01")
        activity.waitFor("李思远")
        // The submission goes straight to the server while the counsellor's list is open, so the
        // new student appearing without any tap shows the realtime reload.
        submitLeave(serverLogin("student01"), "参加竞赛")
        activity.waitFor("张同学")
    }

    /**
     * Matches the whole text, not a substring, and throws NoSuchElementException when no clickable
     * node shows it.
     */
    private fun MainActivity.button(text: String) =
        nodes().first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.texts().any { it == text } }

    private fun leaveStatus(id: String): String =
        serverGet("/v1/leave-requests/$id", serverLogin("counselor01")).getJSONObject("data").getString("status")
}
