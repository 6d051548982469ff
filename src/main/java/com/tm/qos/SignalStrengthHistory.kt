package com.tm.qos

import com.tm.timeutil.DateUtil
import com.tm.t.signal.SignalStrengthInfo

/**
 * Ring buffer of recent signal samples, dumped as "v{1}" followed by
 * "i{...}nwop{...}<sample>" entries.
 */
class SignalStrengthHistory {
    private val samples: MutableList<Sample?>
    private var writeIndex: Int
    private val capacity: Int
    private val maxListSize: Int
    private var wrapped: Boolean

    /**
     * Create a history holding up to 120 samples, of which at most 30 are dumped.
     */
    init {
        capacity = 120
        wrapped = false
        maxListSize = 30
        writeIndex = 0
        samples = ArrayList<Sample?>()
    }

    /**
     * Add signal strength information
     */
    fun addSample(signalStrengthInfo: SignalStrengthInfo?) {
        if (signalStrengthInfo == null) return
        val createdAt = signalStrengthInfo.createdAt
        // Samples less than 1000 ms after the previous one are dropped. This check only runs when
        // writeIndex > 0, so right after a wrap the newest sample in slot 119 is not compared.
        if (writeIndex > 0 && createdAt - samples.get(writeIndex - 1)!!.timestamp < 1000) return
        val sample = Sample(createdAt, signalStrengthInfo)

        // Add new sample, overwriting an existing slot
        if (writeIndex < samples.size) {
            samples.set(writeIndex, sample)
        } else {
            samples.add(writeIndex, sample)
        }

        // Advance and wrap (possible overwrite)
        if (++writeIndex == capacity) {
            writeIndex = 0
            wrapped = true
        }
    }

    fun toDumpString(): String {
        val indexes = selectSampleIndices()

        // Write indexed samples
        val sb = StringBuilder()
        sb.append("v{1}")
        // Indices come newest-first, so iterating in reverse writes the oldest sample first.
        for (i in indexes.indices.reversed()) {
            appendSample(sb, samples.get(indexes.get(i))!!)
        }
        return sb.toString()
    }

    /**
     * Without allocating any temp structs we pick the samples for this history: at least 10
     * newest, after that reverse indexing with >= 5s interval.
     */
    private fun selectSampleIndices(): ArrayList<Int> {
        val csis = ArrayList<Int>(maxListSize)
        // writeIndex is used as the backward cursor and restored afterwards, so selection never
        // changes where the next sample goes.
        val savedWriteIndex = writeIndex
        val n = capacity
        if (n > 0) {
            var i = 0
            var ts = 0L
            var j: Int
            do {
                j = i + 1
                // Before a wrap the walk stops at slot 0. After a wrap it continues from slot 119,
                // visiting at most 120 slots.
                if (writeIndex <= 0) {
                    if (!wrapped) break else writeIndex = capacity
                }
                --writeIndex
                // The newest 10 are always taken, then only samples at least 5000 ms older than
                // the last one taken. For example, if the tenth is at 51000, the next kept is at
                // 46000 or earlier. At most 30 are selected.
                if (i < 10) {
                    // At least 10 newest samples
                    csis.add(writeIndex)
                    ts = samples.get(writeIndex)!!.timestamp
                } else if (ts - samples.get(writeIndex)!!.timestamp >= 5000) {
                    // 5+ seconds backwards
                    csis.add(writeIndex)
                    ts = samples.get(writeIndex)!!.timestamp
                }
                if (csis.size == maxListSize) break
                i = j
            } while (j < n)
        }
        writeIndex = savedWriteIndex
        return csis
    }

    private fun appendSample(sb: StringBuilder, sample: Sample) {
        val csi = sample.signalStrength
        sb.append("i{")
        sb.append(DateUtil.describeTimestamp(sample.timestamp))
        sb.append("}")
        sb.append("nwop{")
        sb.append(sample.signalStrength.operatorInfo.operatorName)
        sb.append("}")
        sb.append(csi.toReportData())
    }

    private class Sample(val timestamp: Long, val signalStrength: SignalStrengthInfo)
}
