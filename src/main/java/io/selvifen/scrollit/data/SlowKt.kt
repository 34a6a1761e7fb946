/*
 * Formats the stall note that Slow.watch shows and logs.
 */
@file:JvmName("SlowKt")

package io.selvifen.scrollit.data

/**
 * The text of a stall note: what is being waited on, for how many seconds (at least
 * one), and [note] in parentheses when it isn't blank.
 */
fun stallMessage(what: String, waitedMs: Long, note: String? = null): String {
    // Seconds round down, with a floor of one: 8_000 gives 8s and 500 gives 1s.
    val base = "$what — still waiting after ${(waitedMs / 1000).coerceAtLeast(1)}s"
    return if (note.isNullOrBlank()) base else "$base ($note)"
}
