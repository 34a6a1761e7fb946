/*
 * Wraps two PostSource instances so each call first goes through attempt against the primary and,
 * when attempt returns null, repeats the same call on the backup. The shared state is the
 * retirement timestamp and its reason, read by primaryUnusable and status, and the misdirected
 * set, which only listing consults. Retirement expires lazily: the first read of primaryUnusable
 * after RETIRE_MS clears it and logs. Coroutine cancellation always passes through unchanged.
 */
package io.selvifen.scrollit.data

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * A post source backed by two others. The primary answers until it fails; when it does,
 * the backup answers in its place.
 *
 *  - Ordinary failures fail over to the backup for that one call.
 *
 *  - Permanent failures also fail over for that call, but they *retire* the primary for
 *    [RETIRE_MS]; until then every call goes straight to the backup.
 *
 *  - Rate limiting and the age gate do not fall back: the error is logged and rethrown.
 *
 *  - A misdirected listing remembers its subreddit, and later listings of it go straight
 *    to the backup.
 */
class FallbackSource(
    private val primary: PostSource,
    private val backup: PostSource,
    private val label: String,
    private val clock: () -> Long = System::currentTimeMillis
) : PostSource {

    /**
     * Holds NEVER while the primary is in service, otherwise the clock reading at which a
     * permanent failure was recorded; retiredFor keeps the text that status shows.
     */
    @Volatile private var retiredAt = NEVER
    @Volatile private var retiredFor = ""

    /** Subreddits the primary reported as misdirected; their listings go to the backup. */
    private val misdirected: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Reading this has a side effect: once the window has passed, it resets retiredAt and logs.
     * Example: retired at 1,000 ms, a clock of 600,999 gives 599,999 < 600,000, so it returns
     * true; at 601,000 the gap equals RETIRE_MS, so it clears and returns false.
     */
    private val primaryUnusable: Boolean
        get() {
            // Reads the volatile field once so both checks use the same value even if another
            // thread changes it meanwhile.
            val were = retiredAt
            if (were == NEVER) return false
            if (clock() - were < RETIRE_MS) return true
            retiredAt = NEVER
            ErrorLog.record(label, "Trying the page source again", null, "set aside ${RETIRE_MS / 60_000} minutes ago")
            return false
        }

    /** Asked of whichever source is currently answering. */
    override val growsThreads get() = (if (primaryUnusable) backup else primary).growsThreads

    /** Whether the primary is currently in service. */
    val primaryLive: Boolean get() = !primaryUnusable
    /**
     * Returns "live" both when the primary was never retired and when this very read of
     * primaryUnusable expires the retirement. Example: retired 90 s ago gives "set aside 90s ago,
     * back in 510s — reason", and coerceAtLeast keeps the countdown from going negative.
     */
    fun status(): String {
        val were = retiredAt
        if (were == NEVER || !primaryUnusable) return "live"
        val back = (RETIRE_MS - (clock() - were)) / 1000
        return "set aside ${(clock() - were) / 1000}s ago, back in ${back.coerceAtLeast(0)}s — $retiredFor"
    }

    /** Put the primary back in service without waiting out the ten minutes. */
    fun revive() {
        // The early return keeps a revive of an already live primary out of the log; retiredFor is
        // left as it is because status ignores it while live.
        if (retiredAt == NEVER) return
        retiredAt = NEVER
        ErrorLog.record(label, "Trying the page source again", null, "refreshed by hand")
    }

    override suspend fun listing(
        subreddit: String,
        sort: Sort,
        timeRange: TimeRange,
        after: String?,
        limit: Int,
    ): PostPage {
        // A subreddit the primary has misdirected goes straight to the backup.
        val swap = subreddit in misdirected
        // When swap is true the primary is never called and nothing is logged; otherwise passing
        // the subreddit lets attempt remember a misdirection.
        val p = if (swap) null else attempt("listing r/$subreddit", misdirectedKey = subreddit) {
            primary.listing(subreddit, sort, timeRange, after, limit)
        }
        if (p != null) return p
        return backup.listing(subreddit, sort, timeRange, after, limit)
    }

    /**
     * If the backup also throws, its exception reaches the caller without being logged here.
     */
    override suspend fun post(permalink: String): Post? =
        attempt("post $permalink") { primary.post(permalink) } ?: backup.post(permalink)

    override suspend fun comments(post: Post): List<Comment> =
        attempt("comments ${post.name}") { primary.comments(post) } ?: backup.comments(post)

    override suspend fun reloadComments(post: Post): List<Comment> =
        attempt("comments ${post.name}") { primary.reloadComments(post) } ?: backup.reloadComments(post)

    /**
     * The same onPartial is handed to the backup, so a caller can receive partial lists from both
     * sources within one call.
     */
    override suspend fun comments(post: Post, onPartial: suspend (List<Comment>) -> Unit): List<Comment> =
        attempt("comments ${post.name}") { primary.comments(post, onPartial) } ?: backup.comments(post, onPartial)

    override suspend fun reloadComments(post: Post, onPartial: suspend (List<Comment>) -> Unit): List<Comment> =
        attempt("comments ${post.name}") { primary.reloadComments(post, onPartial) } ?: backup.reloadComments(post, onPartial)

    override suspend fun allComments(post: Post): List<Comment> =
        attempt("all comments ${post.name}") { primary.allComments(post) } ?: backup.allComments(post)

    /**
     * Bypasses attempt, so retirement is ignored and exceptions propagate; the backup is asked
     * only when the primary returns null.
     */
    override suspend fun cachedFirstPage(subreddit: String, sort: Sort, timeRange: TimeRange): PostPage? =
        primary.cachedFirstPage(subreddit, sort, timeRange) ?: backup.cachedFirstPage(subreddit, sort, timeRange)

    /**
     * Runs [block], or returns null after deciding whether the primary is now to be avoided.
     * Rate limiting and the age gate are rethrown instead.
     */
    private suspend fun <T> attempt(what: String, misdirectedKey: String? = null, block: suspend () -> T): T? {
        if (primaryUnusable) {
            Timeline.mark("$label: page source set aside, the feeds answer $what")
            return null
        }
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: RedditException) {
            // Recorded before the rate-limit and age-gate checks, so the subreddit is remembered
            // even when the error is rethrown.
            if (e.misdirected && misdirectedKey != null) misdirected += misdirectedKey
            if (e.rateLimited) {
                ErrorLog.record(label, "Rate limited; did not fall back", e, what)
                throw e
            }
            if (e.ageGated) {
                ErrorLog.record(label, "Over-18 gate; did not fall back", e, what)
                throw e
            }
            record(e, what)
            null
        } catch (e: Exception) {
            record(e, what)
            null
        }
    }

    private fun record(e: Exception, what: String) {
        Timeline.mark("$label: falling back to the feeds for $what: ${e.message}")
        if (e is RedditException && e.permanent) {
            retiredAt = clock()
            retiredFor = "$what: ${e.message}"
            ErrorLog.record(label, "Page source set aside for ${RETIRE_MS / 60_000} minutes", e, what)
        } else {
            ErrorLog.record(label, "Fell back to the feeds", e, what)
        }
    }

    companion object {
        /** How long a permanent failure keeps the primary out of service. */
        const val RETIRE_MS = 10 * 60_000L

        /**
         * A sentinel compared by equality before any subtraction, so clock() minus NEVER is never
         * computed.
         */
        private const val NEVER = Long.MIN_VALUE
    }
}
