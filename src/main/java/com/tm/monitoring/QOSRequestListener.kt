package com.tm.monitoring

import java.util.TreeMap

/**
 * qosPerDay may be null; when present, entries are ordered by their Long day key.
 */
interface QOSRequestListener {
    /**
     * Called when the QOS request is finished.
     *
     * @param qosPerDay the [QOSBreakdown] per day
     */
    fun onRequestFinished(qosPerDay: TreeMap<Long, QOSBreakdown>?)
}
