/*
 * Application entry point that, after Hilt setup in the generated base class, creates notification
 * channels and attaches AppForegroundState as an observer of the whole process lifecycle.
 */
package com.ralvero.app

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import com.ralvero.app.notification.AppNotificationChannels
import com.ralvero.app.realtime.AppForegroundState
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class QcmApplication : Hilt_QcmApplication() {

    override fun onCreate() {
        super.onCreate()
        AppNotificationChannels.createAll(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppForegroundState)
    }
}
