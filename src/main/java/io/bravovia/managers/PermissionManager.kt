package io.bravovia.managers

import android.content.Context
import android.content.pm.PackageManager
import io.bravovia.extensions.getPackageInfo

object PermissionManager {

    /**
     * The permissions the app requests in its manifest.
     */
    fun get(context: Context): List<String> =
        context.getPackageInfo(PackageManager.GET_PERMISSIONS)?.requestedPermissions?.toList().orEmpty()

    /**
     * The requested permissions that are granted.
     */
    fun getGranted(context: Context): List<String> =
        get(context).filter { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
