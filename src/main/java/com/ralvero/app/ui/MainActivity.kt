package com.ralvero.app.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralvero.app.realtime.RealtimeEventClient
import com.ralvero.app.ui.navigation.AppNavHost
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The app's single activity. Links arrive in the intent's data, at launch and in onNewIntent:
 * peita://reset-password?token=... and peita://verify-email?token=... carry the password-reset and
 * email-verification tokens of the emails the server sends; any other peita:// link is a deep
 * link into the app (leave, announcement, notifications).
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var realtimeEventClient: RealtimeEventClient

    private var passwordResetToken by mutableStateOf<String?>(null)
    private var emailVerificationToken by mutableStateOf<String?>(null)
    private var pendingAppDeepLink by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readLink(intent)
        setContent {
            MaterialTheme {
                AppNavHost(
                    passwordResetToken, emailVerificationToken, pendingAppDeepLink,
                    onDeepLinkFollowed = { pendingAppDeepLink = null },
                    onLinkTokenUsed = { passwordResetToken = null; emailVerificationToken = null }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readLink(intent)
    }

    private fun readLink(intent: Intent) {
        val uri = intent.data ?: return
        if (uri.scheme != "peita") return
        when (uri.host) {
            "reset-password" -> passwordResetToken = uri.getQueryParameter("token")
            "verify-email" -> emailVerificationToken = uri.getQueryParameter("token")
            else -> pendingAppDeepLink = uri.toString()
        }
    }
}
