/*
 * Runs a lambda only when a value is non-null and the runtime's SDK level passes a check, catching
 * and reporting any throwable so it never reaches the caller. The map variants return a fallback
 * when the lambda is skipped or throws.
 */
package com.tm.consent

import com.tm.monitoring.NetPerformMonitor
import com.lanberio.runtime.RuntimeHub

fun isSdkAtLeast(targetSdkVersion: Int): Boolean =
    RuntimeHub.getSdkVersion() >= targetSdkVersion

fun isSdkAtMost(targetSdkVersion: Int): Boolean =
    RuntimeHub.getSdkVersion() <= targetSdkVersion

fun <I> runIfSdkAtLeast(value: I?, targetSdkVersion: Int, safeSource: (value: I) -> Unit) {
    value.runIf(isSdkAtLeast(targetSdkVersion), safeSource)
}

fun <I, R> mapIfSdkAtLeast(value: I?, targetSdkVersion: Int, fallback: R, safeSource: (value: I) -> R): R =
    value.invokeIf(isSdkAtLeast(targetSdkVersion), fallback, safeSource)

/**
 * The JvmName keeps this extension from clashing on the JVM with the top-level function of the
 * same name, whose parameters compile to the same types.
 */
@JvmName("runOnIfSdkAtLeast")
fun <I> I?.runIfSdkAtLeast(targetSdkVersion: Int, safeSource: I.() -> Unit) {
    runIf(isSdkAtLeast(targetSdkVersion), safeSource)
}

@JvmName("mapOnIfSdkAtLeast")
fun <I, R> I?.mapIfSdkAtLeast(targetSdkVersion: Int, fallback: R, safeSource: I.() -> R): R =
    invokeIf(isSdkAtLeast(targetSdkVersion), fallback, safeSource)

fun <I> I?.runIf(
    enabled: Boolean,
    safeSource: (value: I) -> Unit,
) {
    if (enabled && this != null) {
        runCatching { safeSource(this) }
            .getOrElse { throwable ->
                NetPerformMonitor.reportError(throwable)
            }
    }
}

fun <I, R> I?.invokeIf(
    enabled: Boolean,
    fallback: R,
    safeSource: (value: I) -> R,
): R {
    // A disabled check and a null receiver both return the fallback.
    if (enabled && this != null) {
        return runCatching { safeSource(this) }
            .getOrElse { throwable ->
                NetPerformMonitor.reportError(throwable)
                fallback
            }
    }
    return fallback
}
