/*
 * Counts Wi-Fi scan results per frequency and writes each count as a JSON entry. fromScanResults
 * groups the results by ScanResult.frequency through Kotlin's Grouping, whose eachCount builds the
 * map. A null list gives an empty histogram.
 */
package com.tm.wifi

import android.net.wifi.ScanResult
import com.tm.json.JsonBuilder
import com.tm.json.JsonWritable

class FrequencyHistogram @JvmOverloads constructor(private val frequencyToCount: Map<Int, Int> = emptyMap()) : JsonWritable {
    fun hasFrequencies(): Boolean {
        return frequencyToCount.isNotEmpty()
    }

    override fun writeJson(message: JsonBuilder) {
        // Every frequency/count pair goes under the same key "e"; an empty map writes nothing.
        frequencyToCount.forEach { message.putJsonObject("e", JsonBuilder().putInt("frequency", it.key).putInt("count", it.value)) }
    }

    companion object {
        @JvmStatic
        fun fromScanResults(results: List<ScanResult>?): FrequencyHistogram {
            return if (results != null) {
                FrequencyHistogram(ScanResultGrouping(results).eachCount())
            } else FrequencyHistogram()
        }

        class ScanResultGrouping(private val iterable: Iterable<ScanResult>) : Grouping<ScanResult, Int> {
            override fun sourceIterator(): Iterator<ScanResult> {
                return iterable.iterator()
            }

            override fun keyOf(element: ScanResult): Int {
                return element.frequency
            }
        }
    }
}
