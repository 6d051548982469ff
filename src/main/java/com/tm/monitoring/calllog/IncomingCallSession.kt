package com.tm.monitoring.calllog

import com.tm.json.JsonBuilder

/**
 * incomingNumber is kept on the session but writeJson does not write it.
 */
class IncomingCallSession(
    startRbs: Long,
    startTbs: Long,
    handover: CallHandoverEvent?,
    startSts: Int,
    ws: Int,
    sid: Int,
    val incomingNumber: String
) :
    CallSession(startRbs, startTbs, handover, startSts, ws, sid) {

    override fun writeJson(message: JsonBuilder) {
        // Only the start block is written for incoming calls
        writeStart(message)
    }

}
