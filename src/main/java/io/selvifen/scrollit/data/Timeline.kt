/*
 * Stamps events with the time since process start and writes each one to logcat. Each stamp also
 * goes into a bounded ring of recent lines and into a start-up list, which stays open until
 * finishStartup runs or a time or size limit trips. In mark, the appends and the decision to close
 * the chain happen under the lock, and finishStartup is then called outside it, so ErrorLog.record
 * runs unlocked. finishStartup clears startupOpen under the lock, so the report is filed at most
 * once. now and took let callers measure spans on the same clock.
 */
package io.selvifen.scrollit.data

import android.os.SystemClock
import android.util.Log
import java.util.Locale

/**
 * A small, shared clock for the start-up chain, so the logs read as a timeline. The origin is taken
 * from "android.os.Process.getStartElapsedRealtime", which started counting when the process did, and
 * falls back to the current elapsed time when that is unavailable.
 */
object Timeline {

    /**
     * On fallback, stamps count from this object's first use rather than from process start.
     */
    private val origin: Long =
        runCatching { android.os.Process.getStartElapsedRealtime() }
            .getOrElse { SystemClock.elapsedRealtime() }

    private val lock = Any()

    // Guarded by the lock.
    private val recent = ArrayDeque<String>()

    /**
     * The chain from process start until start-up is finished, written out once as its own report.
     * Held apart from "recent", so that one stays a tail of every mark.
     */
    private val startup = ArrayList<String>()
    private var startupOpen = true

    private const val RECENT_LINES = 400
    private const val STARTUP_LINES = 300

    /** Stop collecting the start-up chain after this long. */
    private const val STARTUP_GIVE_UP_MS = 90_000L

    const val LOG_TAG = "Scrollit"

    private val ms: Long get() = SystemClock.elapsedRealtime() - origin

    fun now(): Long = ms

    /**
     * Records an event, stamped with seconds since process start. It is written to logcat too, kept
     * in a ring of recent lines, and added to the start-up chain while that is still open.
     */
    fun mark(what: String) {
        // Example: 1234 ms since the origin prints as "+  1.234s  what".
        val stamp = "+%7.3fs  %s".format(Locale.ROOT, ms / 1000.0, what)
        // Wrapped so that a logging failure never stops the mark from being recorded.
        runCatching { Log.i(LOG_TAG, what) }
        val finish = synchronized(lock) {
            recent.addLast(stamp)
            while (recent.size > RECENT_LINES) recent.removeFirst()
            // True only when this mark closes the chain, either by reaching 300 lines or by
            // passing 90 s.
            startupOpen && run {
                startup.add(stamp)
                ms > STARTUP_GIVE_UP_MS || startup.size >= STARTUP_LINES
            }
        }
        if (finish) finishStartup("no live post within 90s, or the timeline filled")
    }

    /** Files the start-up chain as an error, once, and then lets it go. Safe to call again. */
    fun finishStartup(outcome: String) {
        val lines = synchronized(lock) {
            if (!startupOpen) return
            startupOpen = false
            startup.toList()
        }
        ErrorLog.record("timeline", "Start-up: $outcome", null, lines.joinToString("\n"))
    }

    fun recentLines(): List<String> = synchronized(lock) { recent.toList() }

    /** The time elapsed since an earlier "now()", formatted in seconds. */
    fun took(sinceMs: Long): String = "%.3fs".format(Locale.ROOT, (ms - sinceMs) / 1000.0)
}
