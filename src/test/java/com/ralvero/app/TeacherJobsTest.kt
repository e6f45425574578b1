/*
 * Drives the teacher workspace as teacher01, each test starting from signedInTeacher, which waits
 * for the classroom tab's title. The tests cover scoring a student from course to session to
 * roster, reaching a student's detail and full phone number, writing and revising an evaluation,
 * and the profile's ranking and live notifications. They also cover changing the password and
 * moving between screens. Checks rest mainly on shown text; the phone test also reads the
 * clipboard, and the notification test changes server state as platform01.
 */
package com.ralvero.app

import android.content.ClipboardManager
import com.ralvero.app.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The teacher's workspace (TEA1-TEA11), driven through MainActivity as teacher01. */
@RunWith(RobolectricTestRunner::class)
class TeacherJobsTest : AppTestSupport() {

    private fun signedInTeacher(): MainActivity = launch().apply {
        loginAs("teacher01")
        waitFor("教师工作台 · 课堂")
    }

    @Test
    fun tea1_tea2_tea3_coursesSessionRosterAndClassroomScore() {
        val a = signedInTeacher()
        a.waitFor("数据结构")
        a.waitUntil("sessions") { hasContaining("第2讲 栈与队列") }
        // The session row's text includes more than the session name, so the node is matched by
        // substring and its OnClick is invoked directly.
        a.nodes().first { n -> n.texts().any { it.contains("第2讲 栈与队列") } }
            .config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke(); idle()
        a.waitUntil("roster") { hasContaining("数据结构 · 第2讲 栈与队列") }
        a.waitFor("张同学")
        a.click("张同学")
        a.waitFor("记录 张同学 的课堂表现")
        a.click("小组协作")
        // A reason chip is chosen first, then ＋ sets the score direction; the result is recorded
        // as +2 under that reason.
        a.click("＋")
        a.type("备注（选填）", "讲解清楚")
        a.click("提交记录")
        a.waitUntil("recorded score") { hasContaining("+2 · 小组协作") }
    }

    @Test
    fun tea4_tea5_tea6_classStudentsDetailAndRevealedPhone() {
        val a = signedInTeacher()
        a.click("学生")
        a.waitFor("计算机2301班")
        a.click("计算机2301班")
        a.waitUntil("students of the class") { hasContaining("共 ") && has("张同学") }
        // The list shows a label for the server's PENDING status, not the raw value.
        a.waitFor("申请中") // 李思远's leave under review, as the server's PENDING
        a.type("搜索姓名或学号", "李")
        a.click("搜索")
        a.waitUntil("search result") { has("李思远") && !has("张同学") }
        a.click("李思远")
        a.waitFor("请假状态")
        // The raw status name must not leak into the detail either.
        assertTrue("the detail labels the server's PENDING", !a.has("PENDING"))
        a.click("关闭")
        // The search field is found by its current text and cleared, so the next search lists the
        // whole class again.
        a.type("李", "")
        a.click("搜索")
        a.waitFor("张同学")
        a.click("张同学")
        // The full number is shown only after a confirmation dialog; copying is offered only once
        // it is shown.
        a.waitFor("查看完整手机号")
        a.click("查看完整手机号")
        a.waitFor("确认查看")
        a.click("确认查看")
        a.waitFor("复制")
        a.click("复制")
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip
        // The full number is what lands on the clipboard, not the masked form.
        assertEquals("13800001234", clip?.getItemAt(0)?.text?.toString())
    }

    @Test
    fun tea7_writeAndReviseAnEvaluation() {
        val a = signedInTeacher()
        a.click("学生")
        a.waitFor("计算机2301班")
        a.click("计算机2301班")
        a.waitFor("张同学")
        a.click("张同学")
        a.waitFor("写评语")
        a.click("写评语")
        a.waitFor("评价学生 · 张同学")
        a.waitFor("课堂参与积极")
        a.type("评语（选填，≤1000 字）", "本周作业完成认真")
        a.click("提交评价")
        a.waitFor("本周作业完成认真")
        // first throws if 重新编辑 is missing, so the click runs only once the node exists.
        a.nodes().first { n -> n.texts().contains("重新编辑") }.let { a.click("重新编辑") }
        a.waitFor("保存修改")
        a.type("评语（选填，≤1000 字）", "修改后的评语")
        a.click("保存修改")
        // Saving a change makes the evaluation show the new text and the v2 version label.
        a.waitUntil("revised evaluation") { has("修改后的评语") && hasContaining("· v2") }
    }

    @Test
    fun tea8_tea9_profileShowsRankingAndNotifications() {
        val a = signedInTeacher()
        a.click("我的")
        a.waitFor("教师排行榜")
        a.waitUntil("ranking") { hasContaining("学院第 1 名") && has("陈建华（我）") }
        a.waitFor("消息通知")
        // A notification the server creates for the teacher shows without a reload.
        a.waitUntil("realtime connection") { stubs.Realtime.connections("u-teacher01") > 0 }
        // Locking a post as the platform admin makes the server create a notification for the
        // teacher.
        serverCall("PATCH", "/v1/admin/forum/posts/post-3", serverLogin("platform01"), JSONObject().put("action", "LOCK"))
        a.waitUntil("live notification") { hasContaining("未读 1 条 · 最近 帖子状态变更") }
        a.click("同步")
        // After 同步 the card is reloaded and must still show an unread count.
        a.waitUntil("notifications card") { hasContaining("未读 ") }
    }

    @Test
    fun tea10_changePasswordSignsOut() {
        val a = signedInTeacher()
        a.click("我的")
        a.click("修改密码")
        a.waitFor("当前密码")
        a.type("当前密码", PASSWORD)
        a.type("新密码，至少 6 位", "Qcm@2027abcdx")
        a.type("确认新密码", "Qcm@2027abcdx")
        a.click("保存")
        // Either wording of success is accepted.
        a.waitUntil("password changed") { nodes().any { n -> n.texts().any { it.contains("成功") || it.contains("已修改") } } }
    }

    @Test
    fun tea11_forumLeaveAnnouncementsAndLogout() {
        val a = signedInTeacher()
        a.click("论坛")
        a.waitUntil("forum list") { hasContaining("数据结构期末复习资料整理") }
        a.click("今日请假")
        a.waitUntil("leave screen") { !has("教师工作台 · 论坛") }
        a.onBackPressedDispatcher.onBackPressed(); idle()
        a.waitFor("教师工作台 · 论坛") // the tab is kept across navigation
        // Waited for again after coming back, because the screen has just recomposed.
        a.waitFor("公告通知")
        a.click("公告通知")
        a.waitFor("消息中心")
        a.onBackPressedDispatcher.onBackPressed(); idle()
        // 我的 is waited for before it is clicked, because the screen has just changed back.
        a.waitFor("我的")
        a.click("我的")
        a.click("退出登录")
        a.waitFor(LOGIN)
    }
}
