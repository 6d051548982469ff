/*
 * A Handler bound to a newly started HandlerThread; construction blocks until that thread's Looper
 * is prepared, so the handler can post work as soon as it exists.
 */
package com.tm.concurrent

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.Semaphore

class BackgroundHandler(
    threadName: String,
    threadPriority: Int
) : Handler(createLooper(threadName, threadPriority)) {

    constructor(name: String) : this(name, 0)

    companion object {
        private fun createLooper(threadName: String, priority: Int): Looper {
            val semaphore = Semaphore(0)
            val thread = object : HandlerThread(threadName, priority) {
                override fun onLooperPrepared() {
                    // Released on the new thread once its looper exists; createLooper waits for
                    // this permit.
                    semaphore.release()
                }
            }
            thread.start()
            // Blocks until the thread's looper is prepared
            semaphore.acquireUninterruptibly()
            return thread.looper
        }
    }
}
