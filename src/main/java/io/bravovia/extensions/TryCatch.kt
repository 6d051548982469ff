package io.bravovia.extensions

import kotlin.Pair

/**
 * Convenience syntax for launching a try/catch function with better readability and needs less info because of type reuse.
 * For example:
 *   fun example(): T? = tryCatch({ T }, { null })
 */
internal inline fun <T> tryCatch(action: () -> T, errorHandler: (Throwable) -> T): T = try {
    // Catches every Throwable, Errors and CancellationException included, so cancellation inside
    // action also reaches errorHandler.
    action()
} catch(t: Throwable) {
    // An exception thrown by errorHandler is outside the try and propagates to the caller.
    errorHandler(t)
}

/**
 * Executes the code provided and on any Throwable will return the default value specified.
 * If the action throws an error or exception then the default value will be returned, otherwise the return value of the action.
 */
internal inline fun <T> tryOrDefault(defaultValue: T, action: () -> T): T = try {
    action()
} catch (t: Throwable) {
    defaultValue
}

/**
 * Executes the code provided and on any Throwable will return an empty list.
 * If the action throws an error or exception, or returns null, then an empty list will be returned, otherwise the return value of the action.
 */
internal inline fun <T> tryOrEmpty(action: () -> List<T>?): List<T> = try {
    // A null result and a thrown exception both give an empty list.
    action().orEmpty()
} catch (t: Throwable) {
    emptyList()
}

/**
 * Executes the code provided and on any Throwable will return null.
 * If the action throws an error or exception then null will be returned, otherwise the return value of the action.
 */
internal inline fun <T> tryOrNull(action: () -> T): T? = try {
    action()
} catch (t: Throwable) {
    null
}

/**
 * A convenience function that simplifies try/catch of a function.
 * If the action succeeds then no exception will be returned and Pair.first will be the return value of the action.
 * If the action throws an error or exception then the function returns the exception and the return value will be null.
 *   val result = tryPair { K("1") }
 *   val key = result.first
 */
internal inline fun <T : Any> tryPair(action: () -> T): Pair<T?, Throwable?> = try {
    // T is non-null, so first is null only on failure, and exactly one element of the pair is set.
    val result = action()
    result to null
} catch(t: Throwable) {
    null to t
}

/**
 * Convenience syntax for launching a block of code even when an error is thrown.
 * The returned Boolean signifies whether the action succeeded or not.
 */
internal inline fun tryQuietly(action: () -> Unit): Boolean = try {
    action()
    // Reached only when action returns normally.
    true
} catch(t: Throwable) {
    false
}
