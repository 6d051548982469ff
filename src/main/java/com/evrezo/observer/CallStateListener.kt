package com.evrezo.observer

import android.telephony.ims.ImsReasonInfo

interface CallStateListener {

    fun onStateChanged(type: Int, state: Int, error: Int)

    fun onMessage(type: Int, message: String?, disconnect: Int)

    fun onReason(reasonInfo: ImsReasonInfo, cause: Int)
}
