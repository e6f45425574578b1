/*
 * Records whether the observed lifecycle is between onStart and onStop, in a volatile flag
 * readable from any thread.
 */
package com.ralvero.app.realtime

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

object AppForegroundState : DefaultLifecycleObserver {
    @Volatile var isForeground: Boolean = false
        private set

    override fun onStart(owner: LifecycleOwner) { isForeground = true }
    override fun onStop(owner: LifecycleOwner) { isForeground = false }
}
