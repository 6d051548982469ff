package io.bravovia.extensions

import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context

fun RunningAppProcessInfo.isMain(context: Context): Boolean = processName == context.packageName
