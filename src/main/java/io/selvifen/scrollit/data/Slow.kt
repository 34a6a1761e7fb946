/*
 * Runs a suspend read next to a child timer coroutine that, while the read is still out, posts a
 * stall note to that lane's state flow and to the error log. The lane flows live in the object, so
 * every caller shares them, and two watchers on one lane overwrite each other's notes. Each
 * watcher remembers its last note and clears the lane on exit only if that note still stands. The
 * timer is cancelled as soon as the read returns or throws.
 */
package io.selvifen.scrollit.data

import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Watchdog for reads that are taking longer than they should.
 *
 * This wraps a read and watches it, and when it's still out after [WARN_AFTER_MS]
 * it says so — once, then again at a doubling interval — on two channels:
 *  • the error log, so the delay can be looked back over afterwards; and
 *  • a [StateFlow] per [Lane], so whatever the user is already looking at can say
 *    what it's waiting on.
 *
 * It does nothing about the read itself: no cancellation, no fallback, no second
 * attempt. It only reports while the read is out.
 */
object Slow {
    /** How long a read may be out before the first note. */
    const val WARN_AFTER_MS = 8_000L

    /**
     * Which read is out, if either, and for how long. One lane per kind of thing the
     * user sits and watches: the feed, and a thread.
     */
    enum class Lane { FEED, THREAD }

    /**
     * One flow per enum entry, built eagerly, so getValue never misses a lane.
     */
    private val lanes = Lane.entries.associateWith { MutableStateFlow<String?>(null) }

    /** The note currently standing in [lane], null once it isn't. */
    fun waitingIn(lane: Lane): StateFlow<String?> = lanes.getValue(lane).asStateFlow()

    /** Takes down the note standing in every lane, e.g. when the reader moves to another feed. */
    fun cancelWaiting() {
        lanes.values.forEach { it.value = null }
    }

    /**
     * Run [block], noting it (with [note] appended) while it's still out; [kind] is
     * what the error log files it under.
     *
     * A note standing in a lane is taken down only if it is still this watcher's own,
     * so a read finishing never clears a note set by another watcher.
     */
    suspend fun <T> watch(
        kind: String,
        what: String,
        lane: Lane,
        note: () -> String? = { null },
        block: suspend () -> T,
    ): T = coroutineScope {
        // Last note this watcher posted; the finally block checks it to decide whether the lane is
        // still its own to clear.
        var mine: String? = null
        val flow = lanes.getValue(lane)
        val tattler = launch {
            var waited = WARN_AFTER_MS
            delay(if (mine == null) waited else waited / 2)   // no flicker: a read that lands quickly never says a word
            while (true) {
                val n = stallMessage(what, waited, note())
                mine = n
                flow.value = n
                ErrorLog.record(kind, "Still waiting: $what", null, n)
                waited *= 2                                   // 8s, 16s, 32s …
                // Halving after the first note makes each note's seconds match the time elapsed: a
                // note at 8s, another 8s later saying 16s, then 16s later saying 32s.
                delay(if (mine == null) waited else waited / 2)
            }
        }
        try {
            block()
        } finally {
            tattler.cancel()
            if (mine != null && flow.value == mine) flow.value = null   // also on failure or cancellation
        }
    }
}

/*
 * Formats the stall note that Slow.watch shows and logs.
 */

/**
 * The text of a stall note: what is being waited on, for how many seconds (at least
 * one), and [note] in parentheses when it isn't blank.
 */
fun stallMessage(what: String, waitedMs: Long, note: String? = null): String {
    // Seconds round down, with a floor of one: 8_000 gives 8s and 500 gives 1s.
    val base = "$what — still waiting after ${(waitedMs / 1000).coerceAtLeast(1)}s"
    return if (note.isNullOrBlank()) base else "$base ($note)"
}
