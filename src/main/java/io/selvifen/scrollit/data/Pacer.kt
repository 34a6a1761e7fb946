/*
 * Spaces requests with a token bucket that gains one token per gap of elapsed time, up to burst
 * tokens, and widens or narrows that gap by outcome. Callers go through paced on the shared lane
 * or on a separate Lane, and each lane runs its own callers one at a time. reserve then takes the
 * budget mutex and refills the bucket; it either spends tokens or sleeps outside the lock and
 * retries. A block that returns feeds succeeded, which eases the gap toward the floor. refused
 * doubles the gap toward the ceiling, empties the bucket and sets a wall-clock hold, and every gap
 * move except seed is reported through onGapChanged.
 */
package io.selvifen.scrollit.data

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Paces our own traffic under one source's rate limit, and backs off when the rate limiter refuses us.
 */
class Pacer(
    private val gapFloorMs: Long,
    private val burst: Int = DEFAULT_BURST,
    private val openingGapMs: Long = OPENING_GAP_MS,
    private val gapCeilingMs: Long = GAP_CEILING_MS,
    private val easeFactor: Double = EASE_FACTOR,
    private val maxHoldMs: Long = MAX_HOLD_MS,
    private val clock: () -> Long = System::currentTimeMillis,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val onGapChanged: (Long) -> Unit = {},
) {
    @Volatile private var gap: Long = gapFloorMs
    // Good responses in a row since the gap last moved or a refusal.
    private var streak = 0

    /** The current spacing between requests. */
    val gapMs: Long
        get() = gap

    /** Times a source has refused us. */
    private val refusalCount = AtomicInteger()
    val refusals: Int get() = refusalCount.get()

    /** Time left on the current hold, or zero. */
    val holdRemainingMs: Long get() = (heldUntil - clock()).coerceAtLeast(0)

    @Volatile private var heldUntil: Long = 0L
    private val budget = Mutex()

    // Minimum spacing between any two requests, never wider than the floor.
    private val opening = openingGapMs.coerceAtMost(gapFloorMs)
    private var lastAt = NEVER
    // Shared lane behind [paced].
    private val main = Lane()

    /** Whether a request of [cost] could go right now without waiting. */
    fun hasBudgetFor(cost: Int): Boolean {
        val now = clock()
        if (heldUntil > now) return false
        if (lastAt != NEVER && now - lastAt < opening) return false
        // Estimates the refill without storing it, so this check leaves the bucket unchanged; for
        // example, a 1000 ms gap with 2500 ms since the last refill adds 2.5 tokens.
        val refilled = if (refilledAt == NEVER) 0.0 else (now - refilledAt).coerceAtLeast(0L).toDouble() / gap
        // Cost is clamped into 1..burst, so a cost above burst only asks for a full bucket.
        return (tokens + refilled).coerceAtMost(burst.toDouble()) >= cost.coerceIn(1, burst)
    }

    /** Starts from a known gap, clamped to the floor and ceiling, without reporting the change. */
    fun seed(gapMs: Long) {
        // Out-of-range seeds are clamped to the floor or ceiling, and an unchanged gap keeps the
        // current streak.
        val seeded = gapMs.coerceIn(gapFloorMs, gapCeilingMs)
        if (seeded == gap) return
        gap = seeded
        streak = 0
    }

    private fun moveGap(newGap: Long) {
        if (newGap == gap) return
        gap = newGap
        onGapChanged(newGap)
    }

    /** Runs [block] once [cost] tokens are available, and eases the gap on success. */
    suspend fun <T> paced(cost: Int = 1, block: suspend () -> T): T =
        main.paced(cost, block)

    /**
     * A private lane on this budget. For work that mustn't queue behind the main lane.
     */
    fun lane(): Lane = Lane()

    /** The limiter refused us: double the gap, drain the burst and hold off. */
    @Synchronized
    fun refused() {
        refusalCount.incrementAndGet()
        moveGap((gap * BACKOFF).toLong().coerceAtMost(gapCeilingMs))
        streak = 0
        tokens = 0.0
        // Held on wall time, between MIN_HOLD_MS and maxHoldMs; a longer existing hold is kept.
        val until = clock() + (gap * HOLD_GAPS).coerceAtLeast(MIN_HOLD_MS).coerceAtMost(maxHoldMs)
        if (until > heldUntil) heldUntil = until
    }

    // Waits until the hold, the opening spacing and the token budget all allow [want]; the lock is
    // released while sleeping.
    private suspend fun reserve(want: Double) {
        while (true) {
            val wait = budget.withLock {
                // refused and succeeded change the same state from other threads, so it is read and
                // written under this object's monitor too.
                synchronized(this@Pacer) {
                    refill()
                    val now = clock()
                    val parked = heldUntil - now
                    val spacing = if (lastAt == NEVER) 0L else opening - (now - lastAt)
                    // A shortfall of 0.5 tokens at a 1000 ms gap means 500 ms of sleep.
                    val short = want - tokens
                    // parked and spacing go negative once they have passed, so the trailing 0L turns
                    // an all-negative result into zero and lets the request go.
                    val wait = maxOf(
                        parked,
                        spacing,
                        if (short <= 0.0) 0L else (short * gap).toLong(),
                        0L,
                    )
                    if (wait <= 0L) {
                        tokens -= want
                        lastAt = now
                        return
                    }
                    wait
                }
            }
            // Sleeping outside the lock lets refused and other lanes change the state, so each
            // pass recomputes the wait from scratch.
            sleep(wait)
        }
    }

    private var tokens = burst.toDouble()
    private var refilledAt = NEVER

    // Adds one token per gap of elapsed time, capped at the burst.
    private fun refill() {
        val now = clock()
        if (refilledAt == NEVER) {
            // The first refill only starts the clock, and the bucket begins full at its initial
            // burst value.
            refilledAt = now
            return
        }
        val elapsed = now - refilledAt
        if (elapsed <= 0) return
        refilledAt = now
        tokens = (tokens + elapsed.toDouble() / gap).coerceAtMost(burst.toDouble())
    }

    /**
     * A run of good responses loosens the gap again.
     */
    @Synchronized
    private fun succeeded() {
        // At the floor the streak is not advanced, so easing counts only while the gap is above
        // it.
        if (gap <= gapFloorMs) return
        streak++
        if (streak < EASE_AFTER) return
        streak = 0
        // For example, 2000 ms eases to 1600 after four successes, and never below the floor.
        moveGap((gap * easeFactor).toLong().coerceAtLeast(gapFloorMs))
    }

    inner class Lane {
        private val queue = Mutex()

        suspend fun <T> paced(cost: Int = 1, block: suspend () -> T): T =
            queue.withLock {
                // The lane mutex is held through both reserve and block, so calls on one lane run
                // one at a time while other lanes still compete for the shared budget.
                reserve(cost.coerceIn(1, burst).toDouble())
                // succeeded runs only if block returns, so a throwing block leaves the gap and
                // streak as they were.
                block().also { succeeded() }
            }
    }

    companion object {
        const val FIRST_THREAD_COST = 2
        const val THREAD_COST = 4
        const val DEFAULT_BURST = 5

        const val OPENING_GAP_MS = 900L

        const val MAX_HOLD_MS = 60_000L

        const val EASE_AFTER = 4
        const val GAP_CEILING_MS = 30_000L
        const val EASE_FACTOR = 0.80
        const val BACKOFF = 2.0
        const val HOLD_GAPS = 2

        const val MIN_HOLD_MS = 30_000L

        /**
         * Marks that no request or refill has happened yet, for lastAt and refilledAt.
         */
        private const val NEVER = Long.MIN_VALUE
    }
}
