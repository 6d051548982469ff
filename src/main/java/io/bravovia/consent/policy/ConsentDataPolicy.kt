package io.bravovia.consent.policy

import io.bravovia.consent.iab.models.TcfString
import io.bravovia.consent.models.ConsentData
import io.bravovia.extensions.add
import java.util.Date
import java.util.concurrent.TimeUnit

// Parses the consent into a TcfString, or null when parsing fails.
val ConsentData.tcfString: TcfString?
    get() = runCatching {
        TcfString(this)
    }.getOrNull()

/**
 * Recomputed on each access, so the cutoff moves with the clock.
 */
private val defaultExpiry: Date get() = Date().add(24, TimeUnit.HOURS)

/**
 * Strictly newer; equal dates return false.
 */
fun ConsentData.isNewerThan(other: ConsentData) =
    other.date.before(date)

// True when the date lies before 24 hours from now.
val ConsentData.isExpired get() =
    date.before(defaultExpiry)

/**
 * Needs no update unless expired; then only when other is missing, or differs and is not newer.
 */
fun ConsentData.needsUpdate(other: ConsentData?) = when {
    !isExpired -> false
    other == this -> false
    other == null -> true
    else -> !other.isNewerThan(this)
}

/**
 * A remote that is not expired always syncs; otherwise only when it differs and is not newer.
 */
fun ConsentData.needsSync(remote: ConsentData) = when {
    !remote.isExpired -> true
    remote.isNewerThan(this) -> false
    remote != this -> true
    else -> false
}
