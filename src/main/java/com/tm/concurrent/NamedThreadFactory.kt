/*
 * Names threads with the prefix plus an increasing counter; for example, name io gives "io #0",
 * then "io #1".
 */
package com.tm.concurrent

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory @JvmOverloads constructor(private val name: String = "") :
    ThreadFactory {
    private val counter = AtomicInteger()
    override fun newThread(r: Runnable): Thread {
        return Thread(r, "$name #${counter.andIncrement}")
    }
}
