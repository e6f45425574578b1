/*
 * Drives the admin workbench end to end under Robolectric: every test launches MainActivity, signs
 * in as an admin account and moves between pages through the page rail. All actions work on the
 * flat list that nodes() returns and depend on its order. clickAfter searches forward from an
 * anchor row, while typeLast and clickLast take the final match, so a dialog's control wins over a
 * page control with the same label. Each invoked semantics action is followed by idle(), so the
 * next lookup sees the recomposed screen. Outcomes are checked by waiting for visible text, which
 * is mostly the server's seeded data.
 */
package com.ralvero.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ralvero.app.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The admin workbench (ADM1-ADM17), driven through MainActivity's page rail as platform01, or as super01 where a
 * job rests on SUPER_ADMIN counting as the platform admin.
 */
@RunWith(RobolectricTestRunner::class)
class AdminJobsTest : AppTestSupport() {

    /**
     * Waiting for 首页 makes every later rail lookup run against the signed-in workbench rather than
     * the login screen.
     */
    private fun signedInAdmin(account: String = "platform01"): MainActivity = launch().apply {
        loginAs(account)
        waitFor("首页")
    }

    /** Opens the rail entry [index] titled [title], scrolling the rail (the first scrollable list) to it first. */
    private fun MainActivity.openPage(index: Int, title: String) {
        // The rail is taken to be the first node in traversal order that exposes ScrollToIndex, so
        // no other scrollable list may come before it.
        val rail = nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        // Scrolling first brings entry [index] into view before click(title) looks for it by text;
        // openPage(18, ...) scrolls to the nineteenth entry.
        rail.config[SemanticsActions.ScrollToIndex].action!!.invoke(index); idle()
        click(title)
    }

    /**
     * Calls the click action directly rather than simulating a touch; config[] throws when the
     * node has no OnClick, so only clickable nodes are passed in.
     */
    private fun SemanticsNode.press() { config[SemanticsActions.OnClick].action!!.invoke(); idle() }

    /** The first clickable [text] shown after the node that holds [anchor] (a row's own button). */
    private fun MainActivity.clickAfter(anchor: String, text: String) {
        val all = nodes()
        // Substring match, so an anchor such as "AR · 青城明德大学" finds a row whose label is longer.
        val from = all.indexOfFirst { n -> n.texts().any { it.contains(anchor) } }
        // The failure message lists every text on screen, showing what was there instead of the
        // anchor.
        check(from >= 0) { "no '$anchor' in ${all.flatMap { it.texts() }}" }
        // The search starts at the anchor node itself, and the button must match one of its texts
        // exactly; with "撤销" after "王丽娟" this picks that row's button, not an earlier row's.
        all.drop(from).first { n -> n.texts().contains(text) && n.config.getOrNull(SemanticsActions.OnClick) != null }.press()
    }

    /** Types into the last field labelled [label]: a dialog's field where the page has one of the same name. */
    private fun MainActivity.typeLast(label: String, value: String) {
        // Both the page form and the rename dialog in adm4 carry a field labelled 名称, and taking
        // the last one types into the dialog.
        nodes().last { n -> n.config.getOrNull(SemanticsActions.SetText) != null && n.texts().contains(label) }
            .config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(value)); idle()
    }

    /** Clicks the last [text] on screen: a dialog's button where the page has one of the same name. */
    private fun MainActivity.clickLast(text: String) =
        nodes().last { n -> n.texts().contains(text) && n.config.getOrNull(SemanticsActions.OnClick) != null }.press()

    @Test
    fun adm1_railReachesTheLastPageAndLogsOut() {
        val a = signedInAdmin()
        a.openPage(18, "辅导员管理")
        a.waitUntil("counsellor page") { hasContaining("已授权辅导员") }
        // Index 19 is the logout entry, and the test passes once the login screen shows.
        a.openPage(19, "退出登录")
        a.waitFor(LOGIN)
    }

    @Test
    fun adm2_dashboardSummary() {
        val a = signedInAdmin()
        a.waitFor("用户总数")
        // The expected figures are those of the data the test server starts with.
        a.waitUntil("counts") { has("14") && has("1 / 2 / 3") && has("待审核用户") }
    }

    @Test
    fun adm3_searchCreateAndReviewUsers() {
        val a = signedInAdmin()
        a.openPage(1, "用户管理")
        a.type("姓名或登录标识", "张同学")
        a.click("搜索")
        a.waitUntil("search result") { has("搜索结果") && hasContaining("STUDENT · ACTIVE") }
        a.type("登录标识", "teacher09")
        a.type("姓名/显示名称（可选）", "赵老师")
        a.type("初始密码 (12-16个字符)", "Qcm@2026abcd")
        // clickLast picks the 教师 option of the role choice for the new account.
        a.clickLast("教师")
        a.click("添加")
        a.type("姓名或登录标识", "赵老师")
        a.click("搜索")
        a.waitUntil("created user found") { has("赵老师") && hasContaining("TEACHER ·") }
        // One line holds account, role, name and password, and "成功 1" confirms that one row was
        // imported.
        a.type("批量账号文本", "batch01,STUDENT,钱同学,Qcm@2026abcd")
        a.click("导入")
        a.waitUntil("batch result") { hasContaining("成功 1") }
        a.click("审核")
        a.waitFor("同意并授权")
        a.click("同意并授权")
        a.waitFor("暂无待审核用户")
    }

    @Test
    fun adm4_createRenameAndDeleteOrganizations() {
        val a = signedInAdmin("super01")
        a.openPage(3, "学院管理")
        a.type("编码", "AR")
        a.type("名称", "艺术学院")
        a.click("保存学院管理")
        a.waitFor("艺术学院")
        a.clickAfter("AR · 青城明德大学", "修改")
        a.waitFor("修改学院管理")
        a.typeLast("名称", "艺术与设计学院")
        a.clickLast("保存")
        // Waits for a node whose only text is the new name, not one that merely contains it.
        a.waitUntil("renamed") { nodes().any { n -> n.texts() == listOf("艺术与设计学院") } }
        a.clickAfter("AR · 青城明德大学", "删除")
        a.waitFor("确认删除「艺术与设计学院」？")
        a.clickLast("删除")
        // Deleting a college that is in use by nobody disables it (kept for the audit trail).
        a.waitUntil("college deleted") { has("已停用 艺术与设计学院") && has("DISABLED") }
        a.openPage(5, "班级管理")
        a.type("编码", "CS2501")
        a.type("名称", "计算机2501班")
        a.click("保存班级管理")
        a.waitFor("计算机2501班")
        // The label of the import button counts the parsed rows, here "导入 1 条"; after 刷新 the new
        // class must still be listed.
        a.type("批量数据", "CLASS,CS2502,计算机2502班,QCM,CS,2025")
        a.click("导入 1 条")
        a.waitFor("计算机2502班")
        a.click("刷新")
        a.waitFor("计算机2502班")
    }

    @Test
    fun adm5_courseCatalog() {
        val a = signedInAdmin()
        a.openPage(4, "课程管理")
        a.waitFor("CS201 · 2026-2027-1 · 陈建华 · 3 个课次")
    }

    @Test
    fun adm6_revokeOneAndAllClassAssignments() {
        val a = signedInAdmin()
        a.openPage(6, "班级授权")
        // The header count gives a worked check: one revoke takes it from 6 to 5, and revoking all
        // of counselor01's takes it to 3, so that counsellor held two.
        a.waitFor("当前有效授权（6）")
        a.clickAfter("王丽娟", "撤销")
        a.waitFor("撤销班级授权")
        // clickLast picks the dialog's 撤销 over the row buttons with the same text.
        a.clickLast("撤销")
        a.waitFor("当前有效授权（5）")
        a.clickAfter("COUNSELOR · counselor01", "撤销全部授权")
        a.waitFor("撤销全部授权")
        a.clickLast("确认")
        a.waitFor("当前有效授权（3）")
    }

    @Test
    fun adm7_adm12_traceAndDismissReportAndSeeThemInTheAuditLog() {
        val a = signedInAdmin("super01")
        a.openPage(8, "论坛审核")
        a.click("追溯")
        a.clickLast("确认")
        // The anonymous author is shown only after the trace is confirmed, and the notice states
        // that it was audited.
        a.waitFor("匿名作者：王晓雨 · 学生（已写入审计）")
        a.click("驳回")
        a.waitFor("确认操作")
        a.clickLast("确认")
        a.waitFor("已驳回")
        a.waitFor("举报处理已完成")
        a.openPage(13, "操作日志")
        a.waitUntil("audit entries") { !has("暂无可显示操作日志") }
    }

    @Test
    fun adm8_revokePermanentAdmin() {
        val a = signedInAdmin()
        a.openPage(9, "管理员管理")
        a.waitFor("周校务 · 学校管理员 · ACTIVE")
        a.clickAfter("周校务 · 学校管理员", "撤销")
        a.waitFor("确认撤销管理员权限")
        a.click("确认撤销")
        // Success is the disappearance of the ACTIVE line, not the appearance of a message.
        a.waitUntil("revoked") { !has("周校务 · 学校管理员 · ACTIVE") }
    }

    @Test
    fun adm9_disableAndDeleteTemporaryAdmin() {
        val a = signedInAdmin()
        a.openPage(10, "临时管理员")
        a.waitFor("郑雅文 · 学院活动临时管理员")
        a.clickAfter("郑雅文 · 学院活动临时管理员", "禁用")
        a.clickLast("确认禁用")
        // After disabling, the row offers 启用, and the wait uses that as its sign.
        a.waitUntil("disabled") { nodes().any { n -> n.texts().contains("启用") } }
        a.clickAfter("郑雅文 · 学院活动临时管理员", "删除")
        a.clickLast("确认删除")
        a.waitUntil("deleted") { !has("郑雅文 · 学院活动临时管理员") }
    }

    @Test
    fun adm10_publishAnnouncement() {
        val a = signedInAdmin()
        a.openPage(11, "公告管理")
        a.type("标题", "图书馆闭馆通知")
        a.type("正文", "本周六图书馆闭馆维护。")
        a.waitFor("图书馆闭馆通知")
        // A range with no member is refused, and the form keeps what was typed.
        a.click("指定年级")
        // The grade given has no members, which triggers the refusal checked below.
        a.type("年级编号，多个用逗号分隔", "2019")
        a.click("立即发布")
        a.waitFor("接收范围内没有成员")
        assertTrue(a.has("图书馆闭馆通知") && !a.has("公告预览标题"))
        a.click("全校学生")
        a.click("立即发布")
        a.waitUntil("published and listed") { has("公告预览标题") && has("图书馆闭馆通知") }
        a.clickAfter("期末考试安排通知", "延长")
        // 延长 is judged done once the earlier end time no longer shows.
        a.waitUntil("extended") { !hasContaining("-> 2027-01-15T") }
        a.clickAfter("期末考试安排通知", "撤销")
        // Any of three outcomes counts: the row gone, or marked 已撤销 or CANCELLED.
        a.waitUntil("cancelled") { !has("期末考试安排通知") || hasContaining("已撤销") || hasContaining("CANCELLED") }
    }

    @Test
    fun adm11_grantRarePetAndAdjustCoins() {
        val a = signedInAdmin()
        a.openPage(12, "宠物资产")
        a.type("搜索成员", "张同学")
        a.click("搜索")
        a.waitUntil("member found") { hasContaining("张同学 · ") }
        nodesWith(a, "张同学 · ").press()
        // Anchor and target are both 小麒麟, so this clicks the first clickable node from that label
        // onward, possibly the label itself.
        a.clickAfter("小麒麟", "小麒麟")
        a.click("发放")
        a.waitUntil("granted") { hasContaining("已向 张同学 授予小麒麟") }
        a.click("增加")
        // A balance of 600 after adding 100 means the member held 500 before.
        a.waitUntil("coins added") { hasContaining("增加 100 金币，当前余额 600") }
        // A new search drops the pick: nothing acts on 张同学 while the results show another member.
        a.type("搜索成员", "李思远")
        a.click("搜索")
        a.waitUntil("new results") { hasContaining("李思远 · ") && !hasContaining("张同学 · ") }
        assertTrue(a.find("增加").config.contains(SemanticsProperties.Disabled))
    }

    /**
     * Like clickAfter without an anchor: the first clickable node any of whose texts contains
     * [part].
     */
    private fun nodesWith(a: MainActivity, part: String) =
        with(a) { nodes().first { n -> n.texts().any { it.contains(part) } && n.config.getOrNull(SemanticsActions.OnClick) != null } }

    @Test
    fun adm13_campusForumFilterOpenAndCreate() {
        val a = signedInAdmin()
        a.openPage(14, "校园论坛")
        a.waitUntil("posts") { hasContaining("食堂二楼") }
        a.click("学习交流")
        a.waitUntil("filtered") { hasContaining("数据结构期末复习资料整理") && !hasContaining("食堂二楼") }
        nodesWith(a, "数据结构期末复习资料整理").press()
        // The post detail replaces the workbench, so the forum title leaves the screen.
        a.waitUntil("post detail") { !has("校园论坛") }
        // Back from the post lands on the same page of the workbench.
        a.onBackPressedDispatcher.onBackPressed(); idle()
        a.waitFor("发帖")
        a.click("发帖")
        a.waitUntil("create post screen") { !has("校园论坛") }
    }

    @Test
    fun adm14_systemSettingsChangePassword() {
        val a = signedInAdmin()
        a.openPage(15, "系统设置")
        a.click("修改密码")
        // PASSWORD is the shared account password from AppTestSupport, so the current-password
        // check passes.
        a.type("当前密码", PASSWORD)
        a.type("新密码，至少 6 位", "Qcm@2027abcdx")
        a.type("确认新密码", "Qcm@2027abcdx")
        a.click("保存")
        // The change ends the session: the notice stays until the dialog is closed, then login shows.
        a.waitFor("密码已修改，请使用新密码重新登录")
        a.clickLast("取消")
        a.waitFor(LOGIN)
    }

    @Test
    fun adm15_evaluationPeriodDraftPublishAndClose() {
        val a = signedInAdmin("super01")
        a.openPage(16, "评教管理")
        a.type("周期名称，例如 2026 春季课程评教", "2027 春季课程评教")
        // Fields are found by their placeholder text, so the example dates in these labels must
        // match the form's exactly.
        a.type("开始：2026-09-01T00:00:00+08:00", "2027-03-01T00:00:00+08:00")
        a.type("结束：2026-09-15T23:59:59+08:00", "2027-03-15T23:59:59+08:00")
        a.click("保存草稿")
        a.waitUntil("draft created") { has("评教草稿已创建") && has("2027 春季课程评教") }
        // One period runs at a time: publishing the draft is refused while the seeded one is open.
        a.clickAfter("2027 春季课程评教", "发布")
        a.clickLast("确认")
        a.waitFor("已有进行中的评教，请先关闭")
        // Closing the seeded period requires a reason before 确认 is accepted.
        a.clickAfter("2026-2027-1 期末评教", "关闭")
        a.type("操作原因", "评教窗口提前结束")
        a.clickLast("确认")
        a.waitFor("评教已关闭")
        a.clickAfter("2027 春季课程评教", "发布")
        a.waitFor("确认发布")
        a.clickLast("确认")
        a.waitUntil("published") { has("评教已发布") && has("状态：进行中") }
    }

    @Test
    fun adm16_rankSeasonDraftValidatedThenAdvanced() {
        val a = signedInAdmin()
        a.openPage(17, "赛季段位")
        a.type("赛季名称", "2027春季成长赛季")
        a.type("赛季编码 / 学期", "2026-2027-2")
        a.type("定级开始", "2027-03-01T00:00:00+08:00")
        // 正式开始 on 2027-02-01 comes before 定级开始 on 03-01, which breaks the rising order and brings
        // a message containing 递增; 03-10 then lies between 03-01 and 06-01.
        a.type("正式开始", "2027-02-01T00:00:00+08:00")
        a.type("锁定开始", "2027-06-01T00:00:00+08:00")
        a.type("结算开始", "2027-06-10T00:00:00+08:00")
        a.type("公示结束", "2027-06-20T00:00:00+08:00")
        a.clickLast("创建赛季草稿")
        a.waitUntil("validation") { hasContaining("递增") }
        a.type("正式开始", "2027-03-10T00:00:00+08:00")
        a.clickLast("创建赛季草稿")
        a.waitFor("2027春季成长赛季")
        a.clickAfter("2026秋季成长赛季", "冻结积分并核查")
        a.type("操作原因", "学期结束冻结积分")
        // The advance is confirmed only by typing the season's identifier exactly.
        a.type("输入赛季标识 2026-AUTUMN 以确认", "2026-AUTUMN")
        a.clickLast("确认")
        // Needs two or more nodes containing 积分已冻结, not a single one.
        a.waitUntil("advanced") { hasContaining("积分已冻结") && nodes().count { n -> n.texts().any { it.contains("积分已冻结") } } >= 2 }
    }

    @Test
    fun adm17_counsellorDisableEnableAndRevokeClass() {
        val a = signedInAdmin("super01")
        a.openPage(18, "辅导员管理")
        a.waitFor("已授权辅导员（2）")
        a.clickAfter("陈建华", "撤销")
        a.waitFor("撤销辅导员授权")
        a.click("确认撤销")
        // Revoking 陈建华 takes the header from 2 to 1.
        a.waitFor("已授权辅导员（1）")
        // An active counsellor is offered 停用 and scope assignment; once disabled, 启用.
        a.waitUntil("scope button on") { nodes().any { n -> n.texts() == listOf("分配范围") && n.config.getOrNull(SemanticsProperties.Disabled) == null } }
        a.clickAfter("刘敏 · counselor01", "停用")
        a.waitFor("辅导员已停用并结束有效分配")
        // Disabling 刘敏 also ends her assignments, taking the count from 1 to 0.
        a.waitFor("已授权辅导员（0）")
        a.waitFor("启用")
        a.clickAfter("刘敏 · counselor01", "启用")
        a.waitFor("辅导员已启用")
    }
}
