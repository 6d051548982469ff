package io.bravovia.managers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class LocationPermissions(private val context: Context) {

    private fun has(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    // Before Android 10 a granted location permission also covers the background
    fun hasBackgroundLocation(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) has(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else hasCoarseLocation()

    fun hasCoarseLocation(): Boolean = has(Manifest.permission.ACCESS_COARSE_LOCATION) || hasGpsLocation()

    fun hasGpsLocation(): Boolean = has(Manifest.permission.ACCESS_FINE_LOCATION)
}
