/*
 * Builds and posts the leave and announcement notifications, each opening MainActivity with a deep
 * link URI naming the target screen and record ID. Each builder follows the same path: make
 * PendingIntents through activityIntent, build a generic public version and a full private
 * notification on a channel from AppNotificationChannels, then post it through notifySafely. The
 * notification ID and the base request code both come from the record ID's hashCode, so posting
 * again for the same leave request or announcement replaces the earlier notification rather than
 * adding one. showAnnouncementUpdate only maps its flag onto showAnnouncement.
 */
package com.ralvero.app.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ralvero.app.R
import com.ralvero.app.ui.MainActivity

object AppNotificationManager {
    /**
     * Posts a leave status change on the result channel; status is a raw code that
     * toLeaveStatusText turns into display text.
     */
    fun showLeaveUpdate(
        context: Context,
        requestId: String,
        status: String
    ) {
        val contentIntent = activityIntent(
            context = context,
            deepLink = "peita://leave/detail/$requestId",
            requestCode = requestId.hashCode()
        )
        // Shown in place of the full notification on a secure lockscreen because visibility is
        // PRIVATE; it carries only the app title and a generic line.
        val publicVersion = NotificationCompat.Builder(
            context,
            AppNotificationChannels.LEAVE_RESULT
        )
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("陪ta")
            .setContentText("你有一条请假状态更新")
            .build()
        val notification = NotificationCompat.Builder(context, AppNotificationChannels.LEAVE_RESULT)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("请假状态已更新")
            .setContentText(toLeaveStatusText(status))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setGroup("leave_result")
            .build()
        // This uses the same ID as showLeaveApproval for the same request, so a status update
        // replaces an approval notification that is still showing.
        notifySafely(context, requestId.hashCode(), notification)
    }

    fun showAnnouncementUpdate(
        context: Context,
        announcementId: String,
        cancelled: Boolean
    ) {
        // A withdrawn announcement goes to the normal channel at default priority. Passing
        // unreadCount 0 leaves the badge number at the builder default.
        showAnnouncement(
            context = context,
            announcementId = announcementId,
            title = if (cancelled) "公告已撤回" else "新的校园公告",
            summary = if (cancelled) "一则与你相关的公告已撤回" else "请进入消息中心查看详情",
            important = !cancelled,
            unreadCount = 0
        )
    }

    fun showLeaveApproval(
        context: Context,
        requestId: String,
        studentName: String,
        leaveTime: String,
        unreadCount: Int
    ) {
        // Each PendingIntent here gets its own request code: base for details, base + 1 for the
        // approve broadcast and base + 2 for reject, so a base of 100 gives 100, 101 and 102; near
        // Int.MAX_VALUE the sums wrap around but stay distinct.
        val detailIntent = activityIntent(
            context = context,
            deepLink = "peita://leave/approval/$requestId",
            requestCode = requestId.hashCode()
        )
        val rejectIntent = activityIntent(
            context = context,
            deepLink = "peita://leave/reject/$requestId",
            requestCode = requestId.hashCode() + 2
        )
        // Approve goes to LeaveNotificationActionReceiver rather than straight to an activity; the
        // receiver checks the ID and then opens the approve-confirm deep link.
        val confirmationActionIntent = android.content.Intent(
            context,
            LeaveNotificationActionReceiver::class.java
        ).apply {
            action = LeaveNotificationActionReceiver.ACTION_OPEN_APPROVE_CONFIRMATION
            putExtra(LeaveNotificationActionReceiver.EXTRA_REQUEST_ID, requestId)
        }
        // FLAG_IMMUTABLE keeps whoever fires this from altering the request ID extra, and
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing matching PendingIntent.
        val actionIntent = PendingIntent.getBroadcast(
            context,
            requestId.hashCode() + 1,
            confirmationActionIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val publicVersion = NotificationCompat.Builder(
            context,
            AppNotificationChannels.LEAVE_APPROVAL
        )
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("陪ta")
            .setContentText("你有一条新的请假审批消息")
            .build()
        // A negative unreadCount is clamped to 0 before setNumber. The actions appear in order
        // approve, reject, view details, and the body tap and the details action share
        // detailIntent.
        val notification = NotificationCompat.Builder(context, AppNotificationChannels.LEAVE_APPROVAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("新的请假申请")
            .setContentText("$studentName：$leaveTime")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("$studentName 提交了请假申请\n请假时间：$leaveTime")
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(detailIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setNumber(unreadCount.coerceAtLeast(0))
            .setGroup("leave_approval")
            .addAction(R.drawable.ic_notification, "批准", actionIntent)
            .addAction(R.drawable.ic_notification, "驳回", rejectIntent)
            .addAction(R.drawable.ic_notification, "查看详情", detailIntent)
            .build()
        notifySafely(context, requestId.hashCode(), notification)
    }

    /**
     * Important announcements use the high-importance channel and high priority, others the normal
     * channel and default priority; priority only takes effect on systems without channels.
     */
    fun showAnnouncement(
        context: Context,
        announcementId: String,
        title: String,
        summary: String,
        important: Boolean,
        unreadCount: Int
    ) {
        val channel = if (important) {
            AppNotificationChannels.IMPORTANT_ANNOUNCEMENT
        } else {
            AppNotificationChannels.NORMAL_ANNOUNCEMENT
        }
        val contentIntent = activityIntent(
            context = context,
            deepLink = "peita://announcement/detail/$announcementId",
            requestCode = announcementId.hashCode()
        )
        val publicVersion = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("陪ta")
            .setContentText("你有一条新的校园公告")
            .build()
        // The summary serves as both the collapsed text and the expanded big text.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(summary)
            .setStyle(NotificationCompat.BigTextStyle().bigText(summary))
            .setPriority(
                if (important) {
                    NotificationCompat.PRIORITY_HIGH
                } else {
                    NotificationCompat.PRIORITY_DEFAULT
                }
            )
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setNumber(unreadCount.coerceAtLeast(0))
            .setGroup("announcements")
            .build()
        notifySafely(context, announcementId.hashCode(), notification)
    }

    /**
     * Builds an explicit ACTION_VIEW intent to MainActivity with the deep link as data. CLEAR_TOP
     * with SINGLE_TOP makes a MainActivity already on top receive the link through onNewIntent
     * instead of starting a new instance.
     */
    private fun activityIntent(
        context: Context,
        deepLink: String,
        requestCode: Int
    ): PendingIntent {
        val intent = android.content.Intent(
            android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse(deepLink),
            context,
            MainActivity::class.java
        ).apply {
            flags =
                android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * The lint check is suppressed because a missing permission surfaces as a SecurityException.
     * That exception is caught, and the notification is dropped without the caller being told.
     */
    @SuppressLint("MissingPermission")
    private fun notifySafely(
        context: Context,
        id: Int,
        notification: Notification
    ) {
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
            // Notification permission may not be granted.
        }
    }

    /**
     * Matching is exact and case-sensitive, so any unknown code, such as "approved" in lower case,
     * gets the generic prompt to open the leave details.
     */
    private fun toLeaveStatusText(status: String): String {
        return when (status) {
            "PENDING_APPROVAL" -> "请假申请已提交，等待审批"
            "APPROVED_PENDING_START" -> "请假已批准，等待生效"
            "ON_LEAVE" -> "请假已生效"
            "SUPPLEMENT_REQUIRED" -> "审批人要求补充材料"
            "REJECTED" -> "请假申请未通过"
            "CANCELLED" -> "请假已取消"
            "WITHDRAWN" -> "请假申请已撤回"
            "COMPLETED" -> "请假已结束"
            "REVOKED" -> "请假审批已撤销"
            else -> "请进入请假详情查看最新状态"
        }
    }
}
