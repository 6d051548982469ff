package com.sdk.core

/**
 * Receives the outcome of a request to start or stop the SDK.
 */
abstract class SdkStateCallback {

    enum class ErrorCode {
        DEACTIVATED_REMOTELY
    }

    open fun onStarted() {}

    open fun onStopped() {}

    open fun onError(errorCode: ErrorCode) {}
}
