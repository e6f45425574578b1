/*
 * Runs the forum end to end. studentForum signs a seeded student in and opens the forum tab, and
 * each test then taps, types and scrolls by visible text while other users act on the replacement
 * server with their own tokens. Live changes are checked by waiting for them with no action in the
 * app, because the app learns of them through ForumFeed's long poll. The private helpers order
 * nodes by their place in the flattened semantics tree (indexOf, clickAfter, tick), scroll until a
 * text appears, and let real time pass. PickedImages answers as a gallery's content provider, so
 * that picked URIs report a PNG type.
 */
package com.ralvero.app

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ralvero.app.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ForumFeed
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The forum (FORUM1-FORUM11), driven through MainActivity from the student home's 论坛 tab. */
@RunWith(RobolectricTestRunner::class)
class ForumJobsTest : AppTestSupport() {

    /**
     * The helpers run as MainActivity extensions inside apply. Waiting for the home title first
     * keeps the tab click from running before the shell has composed.
     */
    private fun studentForum(account: String = "student01"): MainActivity = launch().apply {
        loginAs(account)
        waitFor("校园成长 · 首页")
        click("论坛")
        waitFor("校园论坛")
    }

    @Test
    fun forum1_categoryFilterPagingAndLiveRefresh() {
        val other = serverLogin("student02")
        // Twenty-one posts of cat-2 from another student push the older seeded post off the first
        // page, which the test checks before it loads more.
        repeat(21) { serverPost("/v1/forum/posts", other, JSONObject().put("title", "二手教材转让 $it").put("content", "九成新").put("categoryId", "cat-2")) }
        val a = studentForum()
        a.tap("社团活动")
        // The other category must show the seeded contest post and hide every one of the 21 new
        // posts.
        a.waitUntil("category filter") { hasContaining("程序设计竞赛校内选拔报名通知") && !hasContaining("二手教材转让") }
        a.tap("全部")
        a.waitUntil("first page") { hasContaining("二手教材转让") }
        // scrollUntil scrolls in 600 px steps until the load control is in the tree, since a lazy
        // list composes only the items it shows.
        a.scrollUntil("加载更多")
        assertTrue(!a.has("数据结构期末复习资料整理"))
        a.tap("加载更多")
        a.scrollUntil("已显示近 2 天内全部帖子")
        a.waitFor("数据结构期末复习资料整理")
        // A long poll that ends without an event reloads nothing: the second page stays.
        a.pass(ForumFeed.WAIT_MS + 1_000)
        assertTrue(a.has("数据结构期末复习资料整理") && a.has("已显示近 2 天内全部帖子"))
        // A third student's post must reach the list through the live feed without a reload. It
        // lands at the top, so the list is scrolled back up by -600 px until it shows.
        serverPost("/v1/forum/posts", serverLogin("student03"), JSONObject().put("title", "摄影协会招新").put("content", "周六试拍"))
        a.scrollUntil("摄影协会招新", by = -600f)
    }

    @Test
    fun forum2_forum3_forum4_commentsSortAnonymousCommentReplyAndLiveComment() {
        val a = studentForum()
        a.tap("数据结构期末复习资料整理")
        a.waitFor("树的部分我来补充。")
        a.type("写下你的评论...", "求一份图论笔记")
        // tick ticks the checkbox placed before this label.
        a.tick("匿名评论")
        a.tap("发表评论")
        // The composer empties and the comment is announced as one's own, not as a synced one.
        a.waitUntil("comment posted") { has("0/500") && has("求一份图论笔记") && has("评论已发布") }
        // Newest top-level comments first, replies under their parent; 追加观点 shows the oldest first.
        assertTrue(a.indexOf("求一份图论笔记") < a.indexOf("太有用了，谢谢分享！"))
        a.tap("全部观点")
        a.waitFor("追加观点")
        assertTrue(a.indexOf("树的部分我来补充。") < a.indexOf("求一份图论笔记"))
        // clickAfter picks the reply action that follows this comment rather than the first reply
        // action on screen.
        a.clickAfter("太有用了，谢谢分享！", "回复")
        a.waitFor("回复 张同学：太有用了，谢谢分享！")
        a.type("写下你的评论...", "我也想要树的部分")
        a.tap("发表回复")
        a.waitUntil("reply posted") { has("0/500") && has("我也想要树的部分") && has("回复已发布") }
        // A comment posted by another student must appear on its own, with the sync notice awaited
        // below.
        serverPost("/v1/forum/comments", serverLogin("student03"), JSONObject().put("postId", "post-1").put("content", "图论部分周末整理"))
        a.waitFor("图论部分周末整理")
        a.waitFor("已同步最新评论")
        val comments = serverGet("/v1/forum/posts/post-1/comments", serverLogin("student02")).getJSONArray("data").objects()
        assertEquals("匿名同学", comments.first { it.getString("content") == "求一份图论笔记" }.getString("authorDisplayName"))
        // cmt-1 is the id of the comment that was replied to, so the reply was stored under its
        // parent.
        assertEquals("cmt-1", comments.first { it.getString("content") == "我也想要树的部分" }.getString("parentCommentId"))
    }

    @Test
    fun forum5_forum6_forum7_likeFavouriteAndReportOnce() {
        val a = studentForum("student02")
        a.tap("置顶 · 程序设计竞赛校内选拔报名通知")
        // The buttons carry their counts in their text, so each tap is confirmed by the changed
        // count, 1 to 2 and 0 to 1.
        a.waitFor("点赞 1")
        a.tap("点赞 1")
        a.waitFor("点赞 2")
        a.tap("收藏 0")
        a.waitFor("收藏 1")
        a.tap("举报")
        a.waitFor("举报已提交，管理员会尽快处理")
        // A second report is refused with its own message instead of being counted again.
        a.tap("举报")
        a.waitFor("你已举报过该内容，请等待处理")
        val post = serverGet("/v1/forum/posts/post-3", serverLogin("student02")).getJSONObject("data")
        // The three fields are compared as one list, so a failure shows all of them together.
        assertEquals(listOf(true, true, 2), listOf(post.getBoolean("liked"), post.getBoolean("favorited"), post.getInt("likeCount")))
    }

    @Test
    fun forum8_forum9_editAndDeleteOwnPost() {
        val a = studentForum("student02")
        a.tap("数据结构期末复习资料整理")
        a.tap("编辑")
        a.waitFor("修改本人帖子")
        a.type("标题", "数据结构复习资料（已补充）")
        a.tap("保存")
        a.waitFor("数据结构复习资料（已补充）")
        // The server's message outlives the reload that follows the edit.
        a.waitFor("帖子已更新")
        assertEquals("数据结构复习资料（已补充）", serverGet("/v1/forum/posts/post-1", serverLogin("student01")).getJSONObject("data").getString("title"))
        a.tap("删除")
        // Deleting returns to the student shell, and the detail screen's edit action is gone.
        a.waitUntil("back on the student shell") { hasContaining("校园成长 · ") && !has("编辑") }
        a.click("论坛")
        a.waitUntil("list without the post") { hasContaining("食堂二楼") && !hasContaining("数据结构复习资料") }
        // The server answers the deleted post's id with code NOT_FOUND.
        assertEquals("NOT_FOUND", serverGet("/v1/forum/posts/post-1", serverLogin("student01")).getString("code"))
    }

    @Test
    fun forum10_forum11_createAnonymousPostWithSixImagesAndSeeThem() {
        // Robolectric creates no manifest providers, so the gallery provider is set up under its
        // authority here.
        Robolectric.setupContentProvider(PickedImages::class.java, PickedImages.AUTHORITY)
        // One 8×8 PNG is encoded once, and all seven URIs share its bytes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val picked = (1..7).map { Uri.parse("content://${PickedImages.AUTHORITY}/photo/$it") }
        // The supplier opens a new ByteArrayInputStream on every call, so each read of a URI
        // starts at its first byte.
        picked.forEach { uri -> shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) } }
        val a = studentForum()
        a.tap("发帖")
        a.waitUntil("create screen alone") { has("添加图片") && !hasContaining("校园成长 · ") }
        a.type("标题", "捡到一张校园卡")
        a.type("内容", "在图书馆三楼捡到，已交到服务台")
        a.tap("失物招领")
        a.tick("匿名发布")
        a.tap("添加图片")
        // The gallery answers with seven photos; the screen keeps six.
        val request = shadowOf(a).nextStartedActivityForResult
        // The first URI seeds the ClipData and six more are added, seven in all, as a multi-select
        // picker returns them.
        val result = Intent().apply { clipData = ClipData.newRawUri("", picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } } }
        // receiveResult delivers the picker's answer to the activity's pending result, as if the
        // gallery had returned.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, result); idle()
        // The counter reads 6/6: the seventh photo was dropped.
        a.waitFor("6/6 · JPG、PNG、WebP，单张不超过 5MB")
        a.tap("发布")
        a.waitUntil("back on the student shell") { hasContaining("校园成长 · ") && !has("添加图片") }
        val post = serverGet("/v1/forum/posts", serverLogin("student02")).getJSONObject("data").getJSONArray("items").objects()
            .first { it.getString("title") == "捡到一张校园卡" }
        assertEquals(listOf("匿名同学", "失物招领", 6), listOf(post.getString("authorDisplayName"), post.getString("categoryName"), post.getJSONArray("imagePaths").length()))
        a.click("论坛")
        a.tap("捡到一张校园卡")
        // Each downloaded image carries this description, and exactly six must be in the tree.
        a.waitUntil("six downloaded images") { nodes().count { n -> n.texts().contains("帖子图片") } == 6 }
    }

    /** A gallery's content provider as the picker hands its photos over: content URIs of PNG type. */
    class PickedImages : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every URI reports PNG, and queries and writes are not served.
         */
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object { const val AUTHORITY = "com.ralvero.app.test.gallery" }
    }

    /**
     * Returns the position in the flattened tree, or -1 if the text is absent; nodes of showing
     * dialogs come after the main window's nodes.
     */
    private fun MainActivity.indexOf(text: String) = nodes().indexOfFirst { n -> n.texts().contains(text) }

    /** The first clickable [text] after the node that shows [anchor] (a comment's own reply action). */
    private fun MainActivity.clickAfter(anchor: String, text: String) {
        val all = nodes()
        // drop keeps the anchor and everything after it. If the anchor is missing, indexOfFirst
        // gives -1 and drop(-1) throws IllegalArgumentException.
        all.drop(all.indexOfFirst { n -> n.texts().contains(anchor) })
            .first { n -> n.texts().contains(text) && n.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke(); idle()
    }

    /** Ticks the checkbox in front of [label]. */
    private fun MainActivity.tick(label: String) {
        val all = nodes()
        // take keeps only the nodes before the label, so the last toggleable node among them is
        // the checkbox nearest in front of it. A missing label makes take(-1) throw.
        all.take(all.indexOfFirst { n -> n.texts().contains(label) })
            .last { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke(); idle()
    }

    /** Scrolls the screen's vertical list by [by] until [text] is shown. */
    private fun MainActivity.scrollUntil(text: String, by: Float = 600f) = waitUntil("'$text' in the list") {
        has(text) || run {
            // The last vertically scrollable node in tree order is scrolled by [by], and the block
            // returns false so waitUntil polls again until its 10 s timeout.
            nodes().last { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
                .config[SemanticsActions.ScrollBy].action!!.invoke(0f, by); false
        }
    }

    /** Lets [ms] of real time pass with the app running (the long poll's own period). */
    private fun MainActivity.pass(ms: Long) {
        // Unlike waitUntil this loop checks nothing: every 20 ms it runs two idle steps. For
        // example, WAIT_MS + 1000 lets one long poll end without an event.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { Thread.sleep(20); idle(2) }
    }

    /**
     * Builds the list by index, so an empty array gives an empty list.
     */
    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }
}
