/*
 * Call session whose JSON holds both blocks, the start block first and then the end block, in one
 * message.
 */
package com.tm.monitoring.calllog

import com.tm.json.JsonBuilder

class PlainCallSession(
    startRbs: Long,
    startTbs: Long,
    handover: CallHandoverEvent?,
    startSts: Int,
    ws: Int,
    sid: Int
) :
    CallSession(startRbs, startTbs, handover, startSts, ws, sid) {

    override fun writeJson(message: JsonBuilder) {
        writeStart(message)
        writeEnd(message)
    }

}
