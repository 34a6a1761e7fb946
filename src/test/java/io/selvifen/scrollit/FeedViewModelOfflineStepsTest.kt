/*
 * Checks the pure decisions behind offline downloading and feed growth, which return START, WAIT
 * or STOP, or a Boolean. Each test starts from a baseline that proceeds, then flips one input at a
 * time.
 */
package io.selvifen.scrollit

import io.selvifen.scrollit.data.DownloadStep.START
import io.selvifen.scrollit.data.DownloadStep.STOP
import io.selvifen.scrollit.data.DownloadStep.WAIT
import io.selvifen.scrollit.data.OfflineMode
import io.selvifen.scrollit.data.downloadNowStep
import io.selvifen.scrollit.data.refusedSince
import io.selvifen.scrollit.data.shouldGrowFeed
import io.selvifen.scrollit.data.trickleStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The decisions that FeedViewModel's trickle and "download now" rounds act on. */
class FeedViewModelOfflineStepsTest {

    /**
     * The defaults are a case that starts: WHILE_OPEN mode, online, with budget and work left, 60
     * s idle, nothing refused, yielding or dead.
     */
    private fun trickle(
        mode: OfflineMode = OfflineMode.WHILE_OPEN, readerBusy: Boolean = false, refused: Boolean = false,
        online: Boolean = true, budget: Boolean = true, work: Boolean = true, idleMs: Long = 60_000,
        yielding: Boolean = false, live: Boolean = true,
    ) = trickleStep(mode, readerBusy, refused, online, budget, work, idleMs, yielding, live)

    @Test
    fun trickleStopsWaitsOrStarts() {
        assertEquals(START, trickle())
        assertEquals(START, trickle(mode = OfflineMode.ALSO_CLOSED))
        // Turning off, a refusal, not being live or having no work left ends the round.
        listOf(trickle(mode = OfflineMode.OFF), trickle(refused = true), trickle(live = false), trickle(work = false))
            .forEach { assertEquals(STOP, it) }
        // A busy reader, only 500 ms idle, no network, no budget or yielding only postpones it.
        listOf(
            trickle(readerBusy = true), trickle(idleMs = 500), trickle(online = false),
            trickle(budget = false), trickle(yielding = true),
        ).forEach { assertEquals(WAIT, it) }
        // Equal arguments give false; a first argument one larger gives true.
        assertTrue(refusedSince(3, 2))
        assertFalse(refusedSince(2, 2))
    }

    @Test
    fun downloadNowStopsWaitsOrStarts() {
        // This baseline starts; flipping the third or fifth argument gives STOP, and flipping the
        // first, second or fourth gives WAIT.
        assertEquals(START, downloadNowStep(false, true, true, false, true))
        assertEquals(STOP, downloadNowStep(false, true, false, false, true))
        assertEquals(STOP, downloadNowStep(false, true, true, false, false))
        assertEquals(WAIT, downloadNowStep(true, true, true, false, true))
        assertEquals(WAIT, downloadNowStep(false, false, true, false, true))
        assertEquals(WAIT, downloadNowStep(false, true, true, true, true))
    }

    @Test
    fun theFeedGrowsOnlyWhileItCanGiveMoreToKeep() {
        // Defaults of 10 unread and every other condition open make a feed that grows.
        fun grow(unread: Int = 10, ended: Boolean = false, dry: Boolean = false, error: Boolean = false,
                 capped: Boolean = false, room: Boolean = true) = shouldGrowFeed(unread, ended, dry, error, capped, room)
        assertTrue(grow())
        // 100 unread or any single closed condition stops growth.
        listOf(grow(unread = 100), grow(ended = true), grow(dry = true), grow(error = true), grow(capped = true), grow(room = false))
            .forEach { assertFalse(it) }
    }
}
