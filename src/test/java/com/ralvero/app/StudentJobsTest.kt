/*
 * Drives the student's screens as seeded students, each test signing in through signedInStudent,
 * which waits for the home greeting. Many tests change state on the server through serverCall with
 * another account's token: a teacher, a platform admin or a user asking for deletion. They then
 * expect the open screens to follow. scrollTo brings items further down a list into the semantics
 * tree. Most checks pair a shown text with a read of the same data from the server.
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
import stubs.Realtime

/** The student's workspace (STU1-STU21), driven through MainActivity as the seeded students. */
@RunWith(RobolectricTestRunner::class)
class StudentJobsTest : AppTestSupport() {

    @Test
    fun stu1_stu2_stu3_homeLoadsAndADailyTaskIsCompleted() {
        val a = signedInStudent()
        a.waitFor("校园成长 · 首页")
        a.waitFor("桌面小伙伴 · 星光猫")
        // The seeded data gives student01 two courses awaiting evaluation and one unread
        // announcement.
        a.waitFor("还有 2 门课程待评教")
        a.waitFor("未读 1 条 · 期末考试安排通知")
        // The forum preview loads after the rest of the home screen, so it is polled for.
        a.waitUntil("latest forum posts") { has("长理币小铺") && has("成长详情") && hasContaining("数据结构期末复习资料整理") }
        a.tap("展开")
        a.waitFor("收起")
        a.tap("完成")
        a.waitFor("完成「每日签到」：金币 +10，经验 +5")
        a.waitFor("每日任务 · 1/4")
        // The sign-in task adds 10 coins, so 500 + 10 = 510 on the server.
        assertEquals(510, serverCall("GET", "/v1/wallets/me", serverLogin("student01")).getJSONObject("data").getInt("coinBalance"))
    }

    @Test
    fun stu4_stu5_courseEvaluationIsSubmitted() {
        val a = signedInStudent()
        a.tap("成长")
        a.waitFor("课程评教 · 待评 2 门")
        a.tap("去评教")
        a.waitFor("评教 · 数据结构")
        // The score sliders are the nodes with SetProgress; the one at index 1 is the
        // teaching-method slider, as the label waited for below confirms.
        a.nodes().filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }[1]
            .config[SemanticsActions.SetProgress].action!!.invoke(4f); idle()
        a.waitFor("教学方法 *：4 分")
        a.type("建议（选填，≤500 字）", "板书清晰")
        a.tap("提交评教")
        a.waitFor("评教已提交，感谢你的匿名反馈")
        a.waitFor("课程评教 · 待评 1 门")
        // The first evaluation returned is taken as the one just submitted.
        val course = serverCall("GET", "/v1/students/me/evaluations", serverLogin("student01")).getJSONArray("data").getJSONObject(0)
        assertEquals(4, course.getJSONObject("evaluationScores").getInt("method"))
        assertEquals("板书清晰", course.getString("suggestion"))
    }

    @Test
    fun stu6_growthDetailAndBackToTheSameTab() {
        val a = signedInStudent()
        a.tap("成长")
        a.tap("查看详情")
        a.waitFor("综合成长分")
        a.waitUntil("growth score") { has("60") && has("Lv.3") } // exp 40 + classroom 2 × 10
        a.tap("返回")
        a.waitFor("校园成长 · 成长")
    }

    @Test
    fun stu7_stu8_stu9_petStageInteractionAndMotionMode() {
        val a = signedInStudent()
        a.tap("萌伴")
        a.waitFor("我的萌伴")
        a.waitFor("星光猫")
        a.waitFor("Lv.3 · 40 经验 · 35 亲密度")
        // The stage: the one clickable node without text (its Canvas draws nothing here).
        val stage = a.nodes().single { it.config.getOrNull(SemanticsActions.OnClick) != null && it.texts().isEmpty() }
        stage.config[SemanticsActions.OnClick].action!!.invoke(); idle()
        a.tap("摸摸头")
        a.waitFor("小星 亲密度 +2")
        // Patting adds 2 affection and 1 experience: 35 → 37 and 40 → 41.
        a.waitFor("Lv.3 · 41 经验 · 37 亲密度")
        a.waitFor("最近互动：摸摸头")
        a.tap("陪伴打卡")
        a.waitFor("小星 亲密度 +5")
        a.tap("陪伴打卡")
        // A second check-in on the same day is refused.
        a.waitFor("今天已经陪伴打卡过了")
        a.tap("关闭")
        // After tapping 关闭, that motion-mode option reports itself as selected.
        assertEquals(true, a.find("关闭").config.getOrNull(SemanticsProperties.Selected))
    }

    @Test
    fun stu10_stu11_switchToAGrantedAvatarAndRenameThePet() {
        // Grants rare species sp-3 to student01 as the platform admin before launch, so the avatar
        // is offered on 我的.
        serverCall("POST", "/v1/admin/rare-pets/grants", serverLogin("platform01"),
            JSONObject().put("userId", "u-student01").put("speciesId", "sp-3").put("action", "GRANT"))
        val a = signedInStudent()
        a.tap("我的")
        a.tap("✦ 小麒麟")
        a.tap("萌伴")
        // The switched-to pet starts from level 1 with no experience or affection.
        a.waitFor("Lv.1 · 0 经验 · 0 亲密度")
        a.waitFor("小麒麟")
        a.tap("我的")
        a.type("萌伴昵称", "麟宝")
        a.tap("保存")
        a.tap("萌伴")
        a.tap("我的")
        // Leaving the tab and coming back reloads it, and the field's node carries both its label
        // and its value, so this proves the nickname was saved, not just typed.
        a.waitUntil("saved nickname") { nodes().any { "萌伴昵称" in it.texts() && "麟宝" in it.texts() } }
        a.tap("首页")
        a.waitFor("桌面小伙伴 · 小麒麟")
    }

    @Test
    fun stu12_forumTabIsKeptAfterAPost() {
        val a = signedInStudent()
        a.tap("论坛")
        a.waitFor("校园论坛")
        a.tap("数据结构期末复习资料整理")
        // The forum tab's title disappears once the post screen covers it.
        a.waitUntil("post screen") { !has("校园成长 · 论坛") }
        a.onBackPressedDispatcher.onBackPressed(); idle()
        a.waitFor("校园成长 · 论坛")
        a.waitUntil("forum list") { hasContaining("数据结构期末复习资料整理") }
    }

    @Test
    fun stu13_rankingReasonInWordsThenRankedByTheChosenMetric() {
        // newuser01 leaves student03's class ranking: one participant is not enough for a ranking.
        serverCall("POST", "/v1/users/me/deletion-request", serverLogin("newuser01"), JSONObject().put("password", PASSWORD))
        val a = signedInStudent("student03")
        a.tap("排行")
        a.waitFor("参与人数不足，暂不生成排行榜")
        // The ranking header still shows when the ranking itself is withheld.
        a.waitFor("学生段位排行榜 · 2026-2027-1")
        a.tap("全校")
        // The snapshot id names the scope and metric, so it shows which ranking is on screen.
        a.waitUntil("school ranking") { hasContaining("快照 SCHOOL-COMPOSITE") }
        a.tap("萌伴经验")
        a.waitUntil("ranked by pet experience") {
            val t = nodes().flatMap { it.texts() }
            // Texts are flattened in tree order; after #1 at index i, i+1 holds the name and i+3
            // the pet-experience value 75.
            hasContaining("快照 SCHOOL-PET_EXP") && t.indexOf("#1").let { i -> i >= 0 && t.getOrNull(i + 1) == "李同学" && t.getOrNull(i + 3) == "75" }
        }
    }

    @Test
    fun stu14_appearanceContestVoteAndJoin() {
        val a = signedInStudent()
        a.tap("排行")
        a.scrollTo("报名参赛")
        a.waitUntil("candidates") { hasContaining("李思远的团团") && hasContaining("王晓雨的墨墨") }
        a.tap("投票")
        a.waitFor("投票成功")
        // Vote counts are polled because the list reloads after the vote.
        a.waitUntil("vote counted") { hasContaining("票数 1") }
        a.tap("投票")
        // A second vote for the same pet on the same day is refused.
        a.waitFor("今天已经为它投过票了")
        a.tap("报名参赛")
        a.waitFor("已报名参加萌伴颜值榜")
        a.waitUntil("own entry") { has("退出外观赛") && hasContaining("张同学的小星") }
    }

    @Test
    fun stu15_stu18_profileHeaderAndGrowthProfileEdit() {
        val a = signedInStudent()
        a.tap("我的")
        a.waitUntil("profile header") { has("张同学") && has("身份：学生 · 账号标识已隐藏") && has("星光猫") }
        a.tap("编辑")
        a.waitFor("编辑成长档案")
        a.type("技能特长", "Kotlin、Compose")
        a.tap("保存", 1) // the dialog's; the pet nickname card has one too
        a.waitFor("成长档案已保存")
        a.waitFor("技能特长：Kotlin、Compose")
        assertEquals("Kotlin、Compose", serverCall("GET", "/v1/students/me/profile", serverLogin("student01")).getJSONObject("data").getString("skills"))
    }

    @Test
    fun stu16_stu17_competitionAndPositionRecordsAddEditDelete() {
        val a = signedInStudent()
        a.tap("我的")
        a.waitFor("校程序设计竞赛 · 二等奖 · APPROVED")
        // An approved record is locked: the refusal is shown on the profile, which stays in place.
        a.tap("编辑", 1)
        a.tap("保存草稿")
        a.waitFor("已审核通过的记录不能修改")
        // The refusal is a message on the profile, not a failed load that would replace the page.
        assertTrue(!a.has("加载失败") && a.has("竞赛经历"))
        a.tap("添加")
        a.type("竞赛名称", "数学建模竞赛")
        a.type("奖项", "一等奖")
        a.tap("保存草稿")
        a.waitFor("数学建模竞赛 · 一等奖 · DRAFT")
        a.tap("编辑", 2)
        a.type("奖项", "特等奖")
        a.tap("提交审核")
        a.waitFor("数学建模竞赛 · 特等奖 · SUBMITTED")
        a.tap("删除", 1)
        a.tap("删除", 3)
        a.waitFor("竞赛记录已删除")
        a.tap("添加", 1)
        a.type("职务名称", "宣传委员")
        a.type("组织", "学生会")
        a.tap("保存草稿")
        a.waitUntil("position added") { hasContaining("宣传委员 · 学生会") && hasContaining("DRAFT") }
        a.tap("编辑", 3)
        a.type("组织", "校团委")
        a.tap("提交审核")
        a.waitUntil("position edited") { hasContaining("宣传委员 · 校团委") && hasContaining("SUBMITTED") }
        a.tap("删除", 2)
        a.tap("删除", 3)
        a.waitFor("职务记录已删除")
        val token = serverLogin("student01")
        // Each list ends with one record once the added record has been deleted.
        assertEquals(1, serverCall("GET", "/v1/students/me/competitions", token).getJSONArray("data").length())
        assertEquals(1, serverCall("GET", "/v1/students/me/positions", token).getJSONArray("data").length())
    }

    @Test
    fun stu20_memberSearchAndProfileCard() {
        val a = signedInStudent()
        a.tap("我的")
        a.type("输入姓名搜索", "李")
        a.tap("搜索")
        // A one-character query is refused with the minimum of two.
        a.waitFor("请输入至少2个字符")
        // The field is found by the text it now holds.
        a.type("李", "李思远")
        a.tap("搜索")
        a.waitFor("找到 1 位成员")
        // The row is chosen because it shows both the name and the class.
        a.nodes().first { it.texts().containsAll(listOf("李思远", "计算机2301班")) }.config[SemanticsActions.OnClick].action!!.invoke(); idle()
        a.waitFor("萌伴：团团 · Lv.2")
        a.tap("关闭")
        a.waitUntil("card closed") { !has("萌伴：团团 · Lv.2") }
    }

    @Test
    fun stu19_notificationCentreMarksOneRead() {
        val a = signedInStudent()
        a.tap("查看")
        a.waitFor("消息通知 · 未读 1 条")
        a.tap("标为已读")
        a.waitFor("消息通知 · 未读 0 条")
        // Marking read on screen takes the server's unread total to 0.
        assertEquals(0, serverCall("GET", "/v1/notifications/unread-count", serverLogin("student01")).getJSONObject("data").getInt("total"))
    }

    @Test
    fun stu21_liveRefreshEntriesAndLogout() {
        val a = signedInStudent()
        // Waits for the realtime connection before the server change, so the event can reach this
        // client.
        a.waitUntil("realtime connection") { Realtime.connections("u-student01") > 0 }
        serverCall("POST", "/v1/teacher/classroom-records", serverLogin("teacher01"), JSONObject().put("courseId", "crs-1")
            .put("sessionId", "ses-1-2").put("studentUserId", "u-student01").put("scoreDelta", 2).put("reasonCode", "TEAMWORK"))
        // The teacher's classroom record creates a notification, taking the unread count from 1 to
        // 2 with no reload.
        a.waitUntil("live notification") { hasContaining("未读 2 条") }
        a.tap("我的")
        serverCall("POST", "/v1/admin/rare-pets/grants", serverLogin("platform01"),
            JSONObject().put("userId", "u-student01").put("speciesId", "sp-3").put("action", "GRANT"))
        // The grant made while 我的 is open shows up without any tap.
        a.waitFor("✦ 小麒麟")
        a.tap("请假")
        a.waitFor("请假 / 晚归中心")
        a.onBackPressedDispatcher.onBackPressed(); idle()
        // Back returns to the tab that was open before, not to the home tab.
        a.waitFor("校园成长 · 我的")
        a.tap("公告通知")
        a.waitFor("消息中心")
        a.onBackPressedDispatcher.onBackPressed(); idle()
        a.scrollTo("退出登录")
        a.tap("退出登录")
        a.waitFor(LOGIN)
    }

    /**
     * The greeting waited for appears only on the student home, so every caller starts signed in
     * and on that screen.
     */
    private fun signedInStudent(account: String = "student01"): MainActivity = launch().apply {
        loginAs(account)
        waitUntil("student home") { hasContaining("你好，") }
    }

    /** Scrolls the screen's list down until [text] is shown. */
    private fun MainActivity.scrollTo(text: String) = waitUntil("'$text' in the list") {
        // Each poll either finds the text or scrolls the first vertically scrollable node 600 px
        // down and returns false, so waitUntil keeps trying until the text appears or it gives up.
        has(text) || run {
            nodes().first { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
                .config[SemanticsActions.ScrollBy].action!!.invoke(0f, 600f); false
        }
    }
}
