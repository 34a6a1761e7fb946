package io.selvifen.scrollit.data

/**
 * Runs the work of a single attempt.
 */
internal suspend inline fun <T> runAttemptWork(crossinline block: suspend () -> T): T =
    block()
