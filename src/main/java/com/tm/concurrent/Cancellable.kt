/*
 * A single-method cancel contract; because it is a fun interface, a lambda can implement it.
 */
package com.tm.concurrent

fun interface Cancellable {
    fun cancel()
}
