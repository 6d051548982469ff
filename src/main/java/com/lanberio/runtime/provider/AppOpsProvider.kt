package com.lanberio.runtime.provider

/**
 * Interface for checking app ops.
 * Abstracts AppOpsManager.checkOpNoThrow.
 */
interface AppOpsProvider {
    fun checkOp(op: String, uid: Int, packageName: String): Int
}
