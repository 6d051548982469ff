/*
 * Reports the device's API level from Build.VERSION.SDK_INT to SdkVersionProvider callers.
 */
package com.lanberio.runtime

import android.os.Build
import com.lanberio.runtime.provider.SdkVersionProvider

class AndroidSdkVersion : SdkVersionProvider {
    override fun getSdkVersion(): Int = Build.VERSION.SDK_INT
}
