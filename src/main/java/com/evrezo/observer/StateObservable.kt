package com.evrezo.observer

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.tm.lifecycle.LifecycleHandler

/**
 * Notifies [StateListener]s when the app comes to the foreground (its first activity is
 * started) and when it goes to the background (its last activity is stopped).
 */
class StateObservable(context: Context, private val lifecycleHandler: LifecycleHandler) :
    ListenerObservable<StateListener>() {
    private val application = context.applicationContext as? Application
    private var startedActivities = 0

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedActivities++
            if (startedActivities == 1) {
                for (listener in getListeners()) {
                    listener.onForeground()
                }
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (startedActivities == 0) {
                return
            }
            startedActivities--
            if (startedActivities == 0) {
                for (listener in getListeners()) {
                    listener.onBackground()
                }
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    override fun startObserving() {
        application?.registerActivityLifecycleCallbacks(callbacks)
    }

    override fun stopObserving() {
        application?.unregisterActivityLifecycleCallbacks(callbacks)
        startedActivities = 0
    }
}
