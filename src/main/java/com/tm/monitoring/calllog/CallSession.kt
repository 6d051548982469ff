/*
 * Base class for a per-call record. Start values are fixed at construction, while end values and
 * the handover and CCT lists change as the call runs. It writes its data as a start block and an
 * end block, and each subclass's writeJson chooses which blocks to emit.
 */
package com.tm.monitoring.calllog

import com.tm.cell.CellData
import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable
import com.tm.t.signal.SignalStrengthInfo
import com.tm.timeutil.DateUtil
import kotlin.math.roundToInt

sealed class CallSession(
    val startRbs: Long,
    val startTbs: Long,
    handover: CallHandoverEvent?,
    val startSts: Int,
    private val ws: Int,
    val callIndex: Int
) : JsonWritable {
    /**
     * End counters and state default to the start values, so a call that is never updated reports
     * no change; both timestamps stay -1 until set.
     */
    var endTbs: Long = startTbs
    var endRbs: Long = startRbs
    var endTimestamp: Long = -1
    var timestamp: Long = -1
    var endState: Int = startSts
    var endNetworkType: Int = ws
    var endCellInfo: CellData? = null
    var endSignalInfo: SignalStrengthInfo? = null
    var mrab = false
    var startExtras: JsonBuilder? = null
    var endExtras: JsonBuilder? = null
    private val handovers = ArrayList<CallHandoverEvent>()
    private val cctList = ArrayList<Long>()

    /**
     * Property initializers and init blocks run in declaration order, so handovers above must be
     * declared before this block or addHandover would find it null.
     */
    init {
        if (handover != null) {
            addHandover(handover)
        }
    }

    /**
     * The duration is in rounded seconds: timestamp 1000 and endTimestamp 3600 give 2.6, so 3;
     * with both still -1 it is 0.
     */
    val duration: Int
        get() = ((endTimestamp - timestamp) / 1000.0F).roundToInt()

    /**
     * Duplicates are detected by CallHandoverEvent value equality through a linear scan, and
     * insertion order is kept.
     */
    fun addHandover(ch: CallHandoverEvent) {
        if (!handovers.contains(ch)) {
            handovers.add(ch)
        }
    }

    fun addCct(cct: Long) {
        cctList.add(cct)
    }

    fun writeStart(message: JsonBuilder) {
        message.putInt("sid", callIndex)
                .putEncodedLong("Ts", timestamp)
                .putLong("RBs", startRbs)
                .putLong("TBs", startTbs)
                .putInt("STs", startSts)
                .putInt("WS", ws)
                .putBoolean("MRAB", mrab)
                .putArray("H", handovers)
        // CCT is written only when at least one value was added, each timestamp formatted through
        // DateUtil.
        if (cctList.size > 0) {
            message.putJoined("CCT", "|", cctList.map { timestampMs -> DateUtil.describeTimestamp(timestampMs) })
        }
        startExtras?.let {
            message.putAll(it)
        }
    }

    /**
     * The end block repeats sid with the same callIndex as the start block.
     */
    fun writeEnd(message: JsonBuilder) {
        message.putInt("sid", callIndex)
                .putEncodedLong("Te", endTimestamp)
                .putLong("RBe", endRbs)
                .putLong("TBe", endTbs)
                .putInt("STe", endState)
        endExtras?.let {
            message.putAll(it)
        }
    }
}
