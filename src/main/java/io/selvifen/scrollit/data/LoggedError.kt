/*
 * A captured error: its time, kind, summary and detail, plus an id drawn from a process-wide
 * counter.
 */
package io.selvifen.scrollit.data

import java.util.concurrent.atomic.AtomicLong

data class LoggedError(
    val at: Long,
    val kind: String,
    val summary: String,
    val detail: String,
    /** Unique per captured error. */
    val id: Long = nextId(),
) {
    private companion object {
        /**
         * Atomic, so ids stay distinct across threads. The first id is 1.
         */
        private val counter = AtomicLong()
        fun nextId() = counter.incrementAndGet()
    }
}
