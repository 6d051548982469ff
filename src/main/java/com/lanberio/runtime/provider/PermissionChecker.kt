package com.lanberio.runtime.provider

/**
 * Interface for checking permissions.
 * Abstracts PackageManager.checkPermission.
 */
interface PermissionChecker {
    fun checkPermission(permName: String, uid: Int, packageName: String): Int
}
