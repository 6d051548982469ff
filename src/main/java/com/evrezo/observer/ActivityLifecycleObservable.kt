package com.evrezo.observer

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.tm.monitoring.NetPerformMonitor

/**
 * Notifies [ActivityLifecycleListener]s when an activity of the app is resumed or paused.
 */
class ActivityLifecycleObservable : ListenerObservable<ActivityLifecycleListener>() {
    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            for (listener in getListeners()) {
                listener.onActivityResumed(activity)
            }
        }

        override fun onActivityPaused(activity: Activity) {
            for (listener in getListeners()) {
                listener.onActivityPaused(activity)
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    override fun startObserving() {
        (NetPerformMonitor.getContext().applicationContext as? Application)?.registerActivityLifecycleCallbacks(callbacks)
    }

    override fun stopObserving() {
        (NetPerformMonitor.getContext().applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(callbacks)
    }
}
