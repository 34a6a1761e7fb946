/*
 * Uses hand-made posts and a fake PostSource to test fillFeed's stopping rules, CombinedFeed's
 * merge of several subreddits, and mergeBuffers' two orders. It also checks that FallbackSource
 * switches between a primary and a backup on a clock the test moves, and that Pacer backs off
 * against a virtual clock and sleep. The fakes count their calls and throw chosen errors, so each
 * test can prove which source was asked and which failure reached the caller.
 */
package io.selvifen.scrollit.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The paging rules the feed rests on: filling, merging, falling back and pacing. */
@RunWith(RobolectricTestRunner::class)
class FeedRulesTest {

    /**
     * Only the name, subreddit and creation time vary. The id is the name without t3_, and the
     * permalink is built from the subreddit and id.
     */
    private fun post(name: String, subreddit: String = "a", created: Long = 0) = Post(
        name, name.removePrefix("t3_"), name, "someone", subreddit, 1, 0, created,
        "/r/$subreddit/comments/${name.removePrefix("t3_")}/x/", "https://example.com", "example.com",
        false, false, "", null, null,
    )

    /** A source paging each subreddit's posts by index; a missing subreddit throws [missing]. */
    private class Pages(
        val posts: Map<String, List<Post>>,
        val missing: (String) -> Exception = { RedditException("No such subreddit.") },
    ) : PostSource {
        // Counts every listing request, so a test can show that this source was not asked.
        var calls = 0
        override suspend fun listing(subreddit: String, sort: Sort, timeRange: TimeRange, after: String?, limit: Int): PostPage {
            calls++
            val all = posts[subreddit] ?: throw missing(subreddit)
            // The after token is the start index as text. With 12 posts and a limit of 3, the
            // first page hands on "3", and the fourth page, ending at 12, hands on null.
            val start = after?.toInt() ?: 0
            val end = start + limit
            return PostPage(all.drop(start).take(limit), if (end < all.size) end.toString() else null)
        }
        override suspend fun comments(post: Post): List<Comment> = emptyList()
    }

    @Test
    fun fillStopsAtTheTargetAtTheEndAndAfterBarrenPages() = runBlocking {
        val feed = Pages(mapOf("a" to List(12) { post("t3_$it") }))
        val fetch: suspend (String?) -> PostPage = { feed.listing("a", Sort.HOT, TimeRange.DAY, it, 3) }
        val reported = mutableListOf<Post>()

        // Asking for 5 posts within 10 pages, with every post kept: two pages bring 6, which
        // passes 5. The fill stops there with after "6", is not exhausted, and reports all 6
        // posts.
        val enough = fillFeed(null, 5, 10, fetch, { true }) { reported += it }
        assertEquals(listOf(2, 6, 6), listOf(enough.pages, enough.shown, reported.size))
        assertEquals("6", enough.after)
        assertFalse(enough.exhausted)

        // Asking for 50 runs the source dry. Four pages of 3 reach the end, so after is null and
        // exhausted is set.
        val dry = fillFeed(null, 50, 10, fetch, { true }) {}
        assertTrue(dry.exhausted)
        assertEquals(4, dry.pages)
        assertNull(dry.after)

        // Pages that keep nothing cut the fill only once the screen has something to show.
        val empty = fillFeed(null, 5, 3, fetch, { false }, showing = 0, barrenLimit = 2) {}
        assertEquals(3, empty.pages)
        assertFalse(empty.gaveUp)
        // With 4 already showing, two barren pages in a row reach barrenLimit, and the fill gives
        // up before a third page.
        val quiet = fillFeed(null, 5, 3, fetch, { false }, showing = 4, barrenLimit = 2) {}
        assertEquals(2, quiet.pages)
        assertTrue(quiet.gaveUp)
    }

    @Test
    fun combinedFeedMergesEverySourceOnceAndLeavesFailingOnesOut() = runBlocking {
        val a = List(4) { post("t3_a$it", "a") }
        val b = List(4) { post("t3_b$it", "b") }
        // Any subreddit missing from the map throws an age-gated error, so x is the one left out
        // of "a+b+x".
        val inner = Pages(mapOf("a" to a, "b" to b)) { RedditException("Over 18", ageGated = true) }
        // order is the identity, so the subreddits are visited in the order given.
        val feed = CombinedFeed(inner, order = { it })

        val pages = mutableListOf<PostPage>()
        var after: String? = null
        // Pages until no after token is left, with 10 pages as a guard against a loop that never
        // ends.
        do {
            val page = feed.listing("a+b+x", Sort.HOT, TimeRange.DAY, after, 25)
            pages += page
            after = page.after
        } while (after != null && pages.size < 10)

        // The first page holds FIRST_SCREEN posts, though 25 were asked for. Across all pages,
        // each post of a and b appears exactly once.
        assertEquals(CombinedFeed.FIRST_SCREEN, pages.first().posts.size)
        val names = pages.flatMap { it.posts }.map { it.name }
        assertEquals((a + b).map { it.name }.sorted(), names.sorted())
        // True for the combined name that lost x at the age gate. False for x, which was never
        // asked for alone.
        assertTrue(feed.leftOutAtGate("a+b+x"))
        assertFalse(feed.leftOutAtGate("x"))
        // A single subreddit is not merged.
        assertEquals(inner.listing("b", Sort.HOT, TimeRange.DAY, null, 2), feed.listing("b", Sort.HOT, TimeRange.DAY, null, 2))

        // Newest first for NEW, taking turns otherwise.
        val newest = mergeBuffers(Sort.NEW, listOf(ArrayDeque(listOf(post("t3_1", created = 5), post("t3_2", created = 1))), ArrayDeque(listOf(post("t3_3", created = 3)))), 3)
        // NEW merges by creation time, newest first: times 5, 1 and 3 come out as t3_1, t3_3,
        // t3_2.
        assertEquals(listOf("t3_1", "t3_3", "t3_2"), newest.map { it.name })
        val turns = mergeBuffers(Sort.HOT, listOf(ArrayDeque(listOf(post("t3_1"), post("t3_2"))), ArrayDeque(listOf(post("t3_3")))), 3, startAt = 1)
        // Other sorts take one from each buffer in turn, starting at index 1: t3_3, then t3_1,
        // then t3_2 once the second buffer is empty.
        assertEquals(listOf("t3_3", "t3_1", "t3_2"), turns.map { it.name })
    }

    @Test
    fun combinedFeedPassesRateLimitsOn() = runBlocking {
        val inner = Pages(mapOf("a" to listOf(post("t3_a")))) { RedditException("Slow down", rateLimited = true) }
        try {
            // order puts x first, so its rate-limit error is hit before a is read.
            CombinedFeed(inner, order = { listOf("x", "a") }).listing("a+x", Sort.HOT, TimeRange.DAY, null, 25)
            fail("a rate limit must reach the caller")
        } catch (e: RedditException) {
            assertTrue(e.rateLimited)
        }
    }

    @Test
    fun fallbackSourceFallsBackRetiresAndComesBack() = runBlocking {
        // now drives FallbackSource's clock. When failure is set, the primary throws it before
        // reaching the good pages.
        var now = 1_000L
        var failure: Exception? = null
        val good = Pages(mapOf("a" to listOf(post("t3_primary"))))
        val primary = object : PostSource by good {
            override suspend fun listing(subreddit: String, sort: Sort, timeRange: TimeRange, after: String?, limit: Int): PostPage {
                failure?.let { throw it }
                return good.listing(subreddit, sort, timeRange, after, limit)
            }
        }
        val backup = Pages(mapOf("a" to listOf(post("t3_backup")), "b" to listOf(post("t3_backup"))))
        val source = FallbackSource(primary, backup, "test") { now }
        suspend fun read(sub: String = "a") = source.listing(sub, Sort.HOT, TimeRange.DAY, null, 25).posts.single().name

        failure = RedditException("hiccup")
        // A plain error falls back for this read only and leaves the primary live.
        assertEquals("t3_backup", read())
        assertTrue(source.primaryLive)

        failure = RedditException("gone", permanent = true)
        // A permanent error retires the primary. Reads stay on the backup even after the error
        // clears, until RETIRE_MS have passed on the clock.
        assertEquals("t3_backup", read())
        assertFalse(source.primaryLive)
        failure = null
        assertEquals("t3_backup", read())
        now += FallbackSource.RETIRE_MS
        assertEquals("t3_primary", read())

        // A rate limit is thrown to the caller instead of falling back.
        failure = RedditException("Slow down", rateLimited = true)
        try {
            read()
            fail("a rate limit must not fall back")
        } catch (e: RedditException) {
            assertTrue(e.rateLimited)
        }

        // A misdirected subreddit goes straight to the backup from then on.
        failure = RedditException("elsewhere", misdirected = true)
        assertEquals("t3_backup", read("b"))
        failure = null
        val before = good.calls
        assertEquals("t3_backup", read("b"))
        // The unchanged call count proves the primary was not asked for b again.
        assertEquals(before, good.calls)
    }

    @Test
    fun pacerBacksOffOnRefusalAndEasesBack() = runBlocking {
        var now = 0L
        val slept = mutableListOf<Long>()
        val gaps = mutableListOf<Long>()
        // A 1,000 ms base gap, burst 2 and no opening gap. sleep records each wait and moves the
        // fake clock, so no real time passes.
        val pacer = Pacer(
            1_000, burst = 2, openingGapMs = 0, clock = { now },
            sleep = { slept += it; now += it }, onGapChanged = { gaps += it },
        )
        // One refusal doubles the gap to 2,000 ms, counts one refusal, starts a MIN_HOLD_MS hold
        // and leaves no budget even for one request.
        pacer.refused()
        assertEquals(2_000, pacer.gapMs)
        assertEquals(1, pacer.refusals)
        assertEquals(Pacer.MIN_HOLD_MS, pacer.holdRemainingMs)
        assertFalse(pacer.hasBudgetFor(1))

        // Over EASE_AFTER paced calls, the first sleep waits out the hold. The gap eases from
        // 2,000 to 1,600 ms, and each change is reported once.
        repeat(Pacer.EASE_AFTER) { pacer.paced { } }
        assertEquals(Pacer.MIN_HOLD_MS, slept.first())
        assertEquals(listOf(2_000L, 1_600L), gaps)

        // seed(10) puts the gap back to the 1,000 ms base without reporting a change.
        pacer.seed(10)
        assertEquals(1_000, pacer.gapMs)
        assertEquals(2, gaps.size)
    }
}
