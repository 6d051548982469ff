/*
 * Answers app-op mode queries for a uid and package through the system AppOpsManager, which is
 * looked up once, on the first checkOp call.
 */
package com.lanberio.runtime

import android.app.AppOpsManager
import android.content.Context
import com.lanberio.runtime.provider.AppOpsProvider

class AppOpsChecker(private val context: Context) : AppOpsProvider {
    private val managerLazy: Lazy<AppOpsManager> = lazy {
        context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    }

    private fun getAppOpsManager(): AppOpsManager? {
        return managerLazy.value
    }

    override fun checkOp(op: String, uid: Int, packageName: String): Int {
        val manager = getAppOpsManager() ?: return AppOpsManager.MODE_DEFAULT
        // checkOpNoThrow returns a mode code instead of throwing SecurityException, so callers
        // compare the result against the AppOpsManager MODE_ constants.
        return manager.checkOpNoThrow(op, uid, packageName)
    }
}
