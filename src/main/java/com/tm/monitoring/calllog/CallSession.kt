package com.tm.monitoring.calllog

import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable
import com.tm.timeutil.DateUtil
import kotlin.math.roundToInt

sealed class CallSession(
    val startRbs: Long,
    val startTbs: Long,
    handover: CallHandoverEvent?,
    val startSts: Int,
    private val ws: Int,
    val sid: Int
) : JsonWritable {
    var endTbs: Long = startTbs
    var endRbs: Long = startRbs
    var endTime: Long = -1
    var startTime: Long = -1
    var endSts: Int = startSts
    var mrab = false
    var startExtras: JsonBuilder? = null
    var endExtras: JsonBuilder? = null
    private val handovers = ArrayList<CallHandoverEvent>()
    private val cctList = ArrayList<Long>()

    init {
        if (handover != null) {
            addHandover(handover)
        }
    }

    val durationSeconds: Int
        get() = ((endTime - startTime) / 1000.0F).roundToInt()

    fun addHandover(ch: CallHandoverEvent) {
        if (!handovers.contains(ch)) {
            handovers.add(ch)
        }
    }

    fun addCct(cct: Long) {
        cctList.add(cct)
    }

    fun writeStart(message: JsonBuilder) {
        message.putInt("sid", sid)
                .putEncodedLong("Ts", startTime)
                .putLong("RBs", startRbs)
                .putLong("TBs", startTbs)
                .putInt("STs", startSts)
                .putInt("WS", ws)
                .putBoolean("MRAB", mrab)
                .putArray("H", handovers)
        if (cctList.size > 0) {
            message.putJoined("CCT", "|", cctList.map { timestampMs -> DateUtil.describeTimestamp(timestampMs) })
        }
        startExtras?.let {
            message.putAll(it)
        }
    }

    fun writeEnd(message: JsonBuilder) {
        message.putInt("sid", sid)
                .putEncodedLong("Te", endTime)
                .putLong("RBe", endRbs)
                .putLong("TBe", endTbs)
                .putInt("STe", endSts)
        endExtras?.let {
            message.putAll(it)
        }
    }
}
