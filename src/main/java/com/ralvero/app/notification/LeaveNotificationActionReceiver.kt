/*
 * Handles the approve action of a leave approval notification by opening MainActivity on the
 * approve-confirm deep link. The broadcast needs the action and request ID extra defined in the
 * companion object. If either check fails it returns silently.
 */
package com.ralvero.app.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ralvero.app.ui.MainActivity

class LeaveNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The ID must be 3 to 36 letters, digits, underscores or hyphens before it enters the URI
        // path, so "a/b" or "ab" is ignored.
        val requestId = intent.getStringExtra(EXTRA_REQUEST_ID)
            ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{3,36}")) }
            ?: return
        if (intent.action != ACTION_OPEN_APPROVE_CONFIRMATION) return

        val activityIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("peita://leave/approve-confirm/$requestId"),
            context,
            MainActivity::class.java
        ).apply {
            // NEW_TASK is needed because a receiver context is not an activity.
            flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(activityIntent)
    }

    companion object {
        const val ACTION_OPEN_APPROVE_CONFIRMATION =
            "top.ralvero.app.action.LEAVE_APPROVE_CONFIRM"
        const val EXTRA_REQUEST_ID = "request_id"
    }
}
