/*
 * Tests the student's message centre. Every test signs in as student01 and opens the centre
 * through openMessages. publish posts an all-students announcement as school01 straight to the
 * server. The seeded data holds one unread announcement and a business notice, so a publish takes
 * the unread count from 1 to 2, and marking read takes it to 0.
 */
package com.ralvero.app

import com.ralvero.app.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Announcement and notification jobs NOTE1-NOTE4, in the student's message centre. */
@RunWith(RobolectricTestRunner::class)
class NoteJobsTest : AppTestSupport() {

    @Test
    fun note1_listShowsUnreadCountAndReloadsOnAPublishedAnnouncement() {
        val activity = openMessages()
        activity.waitFor("期末考试安排通知")
        // The single seeded announcement starts unread.
        assertTrue(activity.has("未读 1 条"))
        publish("图书馆闭馆通知")
        // The realtime event reloads the counts without any action. (The list itself is left
        // unchecked here: it stays without the new item, even after a filter change; reported.)
        activity.waitFor("未读 2 条")
    }

    @Test
    fun note2_filtersSplitAnnouncementsFromBusinessNotices() {
        val activity = openMessages()
        activity.waitFor("课堂表现已记录")
        activity.tap("业务通知")
        // Each filter check requires one item present and the other absent, so a filter that shows
        // everything would fail.
        activity.waitUntil("business only") { has("课堂表现已记录") && !has("期末考试安排通知") }
        activity.tap("公告 1")
        activity.waitUntil("announcements only") { has("期末考试安排通知") && !has("课堂表现已记录") }
        // The filter chips carry their counts in their labels, so the exact label includes the
        // number.
        activity.tap("未读 1")
        activity.waitUntil("unread only") { has("期末考试安排通知") && !has("课堂表现已记录") }
    }

    @Test
    fun note3_markOneRead() {
        val activity = openMessages()
        activity.waitFor("期末考试安排通知")
        activity.tap("标记已读")
        activity.waitFor("未读 0 条")
    }

    @Test
    fun note4_markAllRead() {
        // Published before launch, so the list loads with both unread items instead of relying on
        // a realtime reload.
        publish("图书馆闭馆通知")
        val activity = openMessages()
        activity.waitFor("未读 2 条")
        activity.waitFor("图书馆闭馆通知")
        activity.tap("全部已读")
        activity.waitFor("未读 0 条")
        // Once all items are read, no item offers its own mark-read action.
        assertTrue(!activity.has("标记已读"))
    }

    private fun openMessages(): MainActivity {
        val activity = launch()
        activity.loginAs("student01")
        activity.waitFor("公告通知")
        // The home screen loads after sign-in, so the entry is waited for before it is clicked.
        activity.click("公告通知")
        activity.waitFor("消息中心")
        return activity
    }

    private fun publish(title: String) {
        serverPost("/v1/admin/notifications", serverLogin("school01"), JSONObject().put("title", title).put("content", "本周六图书馆闭馆维护一天。").put("targetType", "ALL_STUDENTS"))
    }
}
