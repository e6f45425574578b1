/*
 * Shows a one-time dialog explaining why notification permission is wanted on Android 13 and
 * later, then asks the system for it. A private preferences flag records that the dialog was
 * answered so it is not offered again, while Compose state hides it within the current
 * composition.
 */
package com.ralvero.app.ui.notification

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun NotificationPermissionPrompt(enabled: Boolean) {
    // Below API 33 notifications need no runtime grant, so the prompt never appears; a false
    // enabled suppresses it too.
    if (!enabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    val preferences = remember {
        context.getSharedPreferences("notification_permission", Context.MODE_PRIVATE)
    }
    // True only if the permission is missing and the flag is unset; remember computes it once when
    // first composed.
    var showPrompt by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED &&
                !preferences.getBoolean(KEY_PURPOSE_PROMPT_SHOWN, false)
        )
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // The grant result is ignored: granted or denied, the flag is saved and the dialog closes.
        preferences.edit().putBoolean(KEY_PURPOSE_PROMPT_SHOWN, true).apply()
        showPrompt = false
    }
    // Every exit sets the flag so the dialog is not offered again; Allow keeps it open until the
    // launcher callback closes it.
    if (showPrompt) {
        AlertDialog(
            onDismissRequest = {
                preferences.edit().putBoolean(KEY_PURPOSE_PROMPT_SHOWN, true).apply()
                showPrompt = false
            },
            title = { Text("接收平台通知") },
            text = { Text("用于接收考勤、消息和请假审批提醒，可在系统设置中关闭。") },
            confirmButton = {
                Button(onClick = {
                    preferences.edit().putBoolean(KEY_PURPOSE_PROMPT_SHOWN, true).apply()
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }) { Text("允许") }
            },
            dismissButton = {
                TextButton(onClick = {
                    preferences.edit().putBoolean(KEY_PURPOSE_PROMPT_SHOWN, true).apply()
                    showPrompt = false
                }) { Text("暂不") }
            },
        )
    }
}

private const val KEY_PURPOSE_PROMPT_SHOWN = "purpose_prompt_shown"
