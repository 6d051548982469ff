package com.lanberio.runtime

import android.os.Build
import com.lanberio.runtime.provider.IdProvider

class AndroidSdkVersion : IdProvider {
    override fun getId(): Int = Build.VERSION.SDK_INT
}
