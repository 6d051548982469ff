package com.evrezo.observer

import android.app.Activity

interface ActivityLifecycleListener {
    fun onActivityResumed(activity: Activity)

    fun onActivityPaused(activity: Activity)
}
