/*
 * Defines the six notification channels the app posts to and registers them with the system in one
 * batch. The public ID constants are the channel IDs that AppNotificationManager passes to its
 * builders. A channel must be created here before notifications on it can appear. createAll builds
 * every channel through the private helper, so all six share one lockscreen rule and differ only
 * in importance and vibration.
 */
package com.ralvero.app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object AppNotificationChannels {
    /**
     * Once created, a channel ID is kept by the system, so renaming a constant creates a new
     * channel and leaves the old one, with the user's settings, in place.
     */
    const val LEAVE_APPROVAL = "leave_approval"
    const val LEAVE_RESULT = "leave_result"
    const val COURSE_LEAVE_CHANGE = "course_leave_change"
    const val IMPORTANT_ANNOUNCEMENT = "important_announcement"
    const val NORMAL_ANNOUNCEMENT = "normal_announcement"
    const val SYSTEM_MESSAGE = "system_message"

    fun createAll(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channels = listOf(
            channel(
                LEAVE_APPROVAL,
                "请假审批",
                "新的请假申请和待审批提醒",
                NotificationManager.IMPORTANCE_HIGH,
                vibration = true
            ),
            channel(
                LEAVE_RESULT,
                "请假结果",
                "批准、驳回、撤销和补充材料提醒",
                NotificationManager.IMPORTANCE_HIGH,
                vibration = true
            ),
            channel(
                COURSE_LEAVE_CHANGE,
                "课程请假变化",
                "教师课程中的学生请假变化",
                NotificationManager.IMPORTANCE_DEFAULT,
                vibration = false
            ),
            channel(
                IMPORTANT_ANNOUNCEMENT,
                "重要公告",
                "学校和学院发布的重要公告",
                NotificationManager.IMPORTANCE_HIGH,
                vibration = true
            ),
            channel(
                NORMAL_ANNOUNCEMENT,
                "普通公告",
                "普通校园公告",
                NotificationManager.IMPORTANCE_DEFAULT,
                vibration = false
            ),
            channel(
                SYSTEM_MESSAGE,
                "系统消息",
                "账号、安全和系统服务消息",
                NotificationManager.IMPORTANCE_DEFAULT,
                vibration = false
            )
        )
        // Calling this again with existing IDs does not reset importance or vibration the user has
        // changed; a repeat call can only update things such as the name and description.
        manager.createNotificationChannels(channels)
    }

    private fun channel(
        id: String,
        name: String,
        description: String,
        importance: Int,
        vibration: Boolean
    ): NotificationChannel {
        return NotificationChannel(id, name, importance).apply {
            this.description = description
            enableVibration(vibration)
            // PRIVATE hides the content on a secure lockscreen unless the posted notification
            // supplies a public version to show instead.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
    }
}
