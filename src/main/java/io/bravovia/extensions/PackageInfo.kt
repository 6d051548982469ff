package io.bravovia.extensions

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build

fun Context.getPackageInfo(flags: Int): PackageInfo? = tryOrNull { packageManager.getPackageInfo(packageName, flags) }

@Suppress("DEPRECATION")
fun PackageInfo.getCompatVersionCode(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()
