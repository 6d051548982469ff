package com.lanberio.runtime.provider

/**
 * Interface for the SDK version of the device.
 */
interface SdkVersionProvider {
    fun getSdkVersion(): Int
}
