/*
 * Call session that also keeps a SignalStrengthHistory; its dump string is written under SIt,
 * between the start block and the end block.
 */
package com.tm.monitoring.calllog

import com.tm.json.JsonBuilder
import com.tm.qos.SignalStrengthHistory

class SitCallSession(
    startRbs: Long,
    startTbs: Long,
    handover: CallHandoverEvent?,
    startSts: Int,
    ws: Int,
    sid: Int
) :
    CallSession(startRbs, startTbs, handover, startSts, ws, sid) {
    val stats = SignalStrengthHistory()

    override fun writeJson(message: JsonBuilder) {
        writeStart(message)
        message.putString("SIt", stats.toDumpString())
        writeEnd(message)
    }

}
