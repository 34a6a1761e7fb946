/*
 * Merges posts from several subreddit buffers into one feed and checks whether an answer came from
 * the subreddits asked for. mergeBuffers drains the buffers in place. requestedSubreddits feeds
 * misdirected, and misdirection turns a detected mismatch into a logged RedditException.
 *
 * Presents several subreddits as one paged feed by holding a Merge per request key, with each
 * subreddit's own cursor, buffer and exhaustion flag. listing sends single names straight to
 * inner; multi-name requests go through merged, which calls refill to top up empty buffers from
 * inner and then mergeBuffers to build a page. The cursor handed back only names the turn count;
 * the live state stays in merges, so a continuation must arrive with the same subreddit, sort and
 * range. Failing sources are dropped from their merge, and age-gated ones are noted for
 * leftOutAtGate. Comment calls pass straight through to inner.
 */
package io.selvifen.scrollit.data

import kotlin.collections.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Feeds that are site-wide, not particular communities. Any of these mean the request is not addressed to a
 * subreddit at all, so a misdirected answer cannot be detected from what the listing contains.
 */
private val SITE_WIDE = setOf("popular", "all", "home")

/**
 * Takes up to [limit] posts out of the per-subreddit buffers. For [Sort.NEW] the newest head post wins each
 * time; otherwise the buffers are taken from in turn, starting at [startAt].
 */
fun mergeBuffers(sort: Sort, buffers: List<ArrayDeque<Post>>, limit: Int, startAt: Int = 0): List<Post> {
    val result = ArrayList<Post>(limit)
    if (buffers.isEmpty()) return result
    if (sort == Sort.NEW) {
        while (result.size < limit) {
            // Every pick rescans all buffers, and maxByOrNull keeps the first maximum, so a
            // createdUtc tie goes to the earlier buffer. The loop ends once every buffer is empty.
            val next = buffers.filter { it.isNotEmpty() }.maxByOrNull { it.first().createdUtc } ?: break
            result.add(next.removeFirst())
        }
        return result
    }
    // mod keeps a negative or oversized startAt in range: startAt -1 with 3 buffers starts at
    // index 2.
    var index = startAt.mod(buffers.size)
    round@ while (true) {
        var tried = 0
        while (result.size < limit && tried < buffers.size) {
            val buffer = buffers[index]
            index = (index + 1) % buffers.size
            tried++
            if (buffer.isNotEmpty()) {
                result.add(buffer.removeFirst())
                // After each take, the scan restarts with tried reset and continues from the next
                // buffer. A full pass over empty buffers, or reaching limit, returns.
                continue@round
            }
        }
        return result
    }
}

/**
 * The subreddit names asked for by a path like "a+r/b", with any "r/" prefix removed and site-wide feeds
 * left out.
 */
fun requestedSubreddits(subreddit: String): List<String> =
    subreddit
        .split('+')
        .map { it.trim().removePrefix("r/") }
        .filter { it.isNotBlank() && it.lowercase() !in SITE_WIDE }

/**
 * True when, among the posts that name their subreddit, fewer than half came from the requested ones.
 */
fun misdirected(subreddit: String, posts: List<Post>): Boolean {
    val wanted = requestedSubreddits(subreddit).map { it.lowercase() }.toSet()
    if (wanted.isEmpty()) return false // nothing asked for by name, so there is nothing to be answered WRONG
    val known = posts.filter { it.subreddit.isNotBlank() }
    if (known.isEmpty()) return false // no subreddits on any post, so cannot tell
    val from = known.count { it.subreddit.lowercase() in wanted }
    // The test is strictly fewer than half: 2 of 4 known posts from wanted subreddits is not
    // misdirected, but 1 of 4 is.
    return from * 2 < known.size
}

/**
 * Builds the exception for a feed answered with other subreddits' posts, and records it in [ErrorLog] with
 * a one-line gist of what was asked for and what came back.
 */
fun misdirection(
    source: String,
    subreddit: String,
    posts: List<Post>,
    servedFrom: String?,
): RedditException {
    // Up to six distinct names are listed, and finding six adds an ellipsis.
    val from = posts.map { it.subreddit }.filter { it.isNotBlank() }.distinct().take(6)

    val gist = buildString {
        if (!servedFrom.isNullOrBlank()) append("served from $servedFrom | ")
        if (from.isEmpty()) append("no posts read")
        else append("posts from ${from.joinToString(", ") { "r/$it" }}${if (from.size > 5) ", …" else ""}")
    }

    return RedditException(
        "Reddit answered r/$subreddit with a different feed.",
        misdirected = true,
    ).also {
        // The exception is logged before it is returned, so it is recorded even if the caller
        // never throws it.
        ErrorLog.record(source, "Answered with a different feed", it, "asked for r/$subreddit | $gist")
    }
}

/**
 * Merges several subreddits into one feed. Each subreddit keeps its own
 * cursor and buffer; each turn refills a few of the empty buffers and
 * interleaves the buffers into one page. A single subreddit passes
 * straight through to [inner].
 */
class CombinedFeed(
    private val inner: PostSource,
    private val order: (List<String>) -> List<String> = { it.shuffled() },
    /** Posts to keep out of the feed. */
    private val hides: (Post) -> Boolean = { false },
) : PostSource {

    // One Merge per request key; starting a fresh merge under a key replaces the one stored there.
    private val merges = mutableMapOf<String, Merge>()

    /** Lowercased subreddits a merge left out because they are age-gated. */
    private val gated = ConcurrentHashMap.newKeySet<String>()

    /** True if [subreddit] names two or more subreddits and one of them was left out at an age gate. */
    fun leftOutAtGate(subreddit: String): Boolean {
        val names = requestedSubreddits(subreddit)
        // A single-subreddit request never reports a gate, even if that name is in gated.
        return names.size >= 2 && names.any { it.lowercase() in gated }
    }

    override suspend fun listing(
        subreddit: String,
        sort: Sort,
        timeRange: TimeRange,
        after: String?,
        limit: Int,
    ): PostPage {
        val names = requestedSubreddits(subreddit)
        // A single subreddit has nothing to merge.
        if (names.size < 2) return inner.listing(subreddit, sort, timeRange, after, limit)
        // The key ties continuation to the exact request, e.g. "a+b|TOP|WEEK" for that subreddit
        // string with sort TOP and range WEEK; another sort starts a separate merge.
        return merged("$subreddit|${sort.name}|${timeRange.name}", names, sort, timeRange, after, limit)
    }

    private suspend fun merged(
        key: String,
        subreddits: List<String>,
        sort: Sort,
        timeRange: TimeRange,
        after: String?,
        limit: Int,
    ): PostPage {
        // Only a cursor this feed handed out continues an existing merge;
        // anything else starts a fresh one.
        val merge =
            merges[key].takeIf { after?.startsWith(CURSOR) == true }
                ?: Merge(order(subreddits)).also {
                    merges[key] = it
                    // A fresh merge gives its subreddits another try at the gate.
                    gated.removeAll(subreddits.map { it.lowercase() }.toSet())
                }
        // The first turn refills one source, the second two, later turns FAN_OUT.
        val first = merge.turns == 0
        // The count of sources refilled grows with the turn: turn 0 refills 1, turn 1 refills 2,
        // turn 5 refills FAN_OUT (3).
        val sources = when (merge.turns) {
            0 -> 1
            1 -> 2
            else -> FAN_OUT
        }
        // With limit 25, turn 0 hands out and asks for 3 posts; later turns hand out 25 and ask
        // each refilled source for PER_SUBREDDIT (25).
        val pageSize = if (first) minOf(limit, FIRST_SCREEN) else limit
        val pullSize = if (first) pageSize else PER_SUBREDDIT
        refill(merge, sort, timeRange, sources, pullSize)
        var page = mergeBuffers(sort, merge.subreddits.map { merge.buffers.getValue(it) }, pageSize, merge.turns)
        // An empty page while sources remain: refill again, a bounded number of times.
        var retries = 0
        // The pre-increment caps the extra refills at size minus one: with 4 subreddits, retries
        // reaches 1, 2 and 3, then stops at 4.
        while (page.isEmpty() && !merge.done && ++retries < subreddits.size) {
            refill(merge, sort, timeRange, sources, pullSize)
            page = mergeBuffers(sort, merge.subreddits.map { merge.buffers.getValue(it) }, pageSize, merge.turns)
        }
        val turn = merge.turns
        Timeline.mark(
            "merge turn $turn: handed out ${page.size} from ${page.map { it.subreddit }.distinct().size} " +
                "subreddits; buffered ${merge.subreddits.filter { merge.buffers.getValue(it).isNotEmpty() }.joinToString(" ") { "$it=${merge.buffers.getValue(it).size}" }}",
        )
        // Turns grows after the page is built, so the cursor after turn 0 reads "combined:1"; once
        // done, a null cursor ends paging.
        merge.turns++
        return PostPage(page, if (merge.done) null else "$CURSOR${merge.turns}")
    }

    /**
     * Fetches [pullSize] posts for up to [fanOut] sources whose buffers are
     * empty and that aren't exhausted, walking the ring at most once from
     * where the previous refill stopped.
     */
    private suspend fun refill(merge: Merge, sort: Sort, timeRange: TimeRange, fanOut: Int = FAN_OUT, pullSize: Int = PER_SUBREDDIT) {
        var filled = 0
        var seen = 0
        // seen counts skipped names too, so one call visits each name at most once even when fewer
        // than fanOut are fillable.
        while (filled < fanOut && seen < merge.subreddits.size) {
            seen++
            val name = merge.subreddits[merge.nextToFill]
            // The ring position moves before the skip check, so the next refill picks up after the
            // last name visited, whether it was filled or skipped.
            merge.nextToFill = (merge.nextToFill + 1) % merge.subreddits.size
            if (name in merge.exhausted || merge.buffers.getValue(name).isNotEmpty()) continue
            filled++
            try {
                val page = inner.listing(name, sort, timeRange, merge.cursors[name], pullSize)
                // A final page still lands in the buffer: the source is only marked exhausted, and
                // done waits for its buffer to drain.
                if (page.after == null || page.posts.isEmpty()) merge.exhausted += name else merge.cursors[name] = page.after
                // Hidden posts never reach the buffers.
                val kept = page.posts.filterNot(hides).also {
                    Timeline.mark("merge: r/$name gave ${page.posts.size}, ${page.posts.size - it.size} hidden (read, NSFW or AutoModerator)")
                }
                merge.buffers.getValue(name).addAll(kept)
            } catch (e: RedditException) {
                // Rate limiting propagates and ends the whole turn; buffers filled earlier in this
                // refill keep their posts for the next call.
                if (e.rateLimited) throw e
                // A failing subreddit must not sink the merge:
                // leave it out, the rest keep streaming.
                merge.exhausted += name
                Timeline.mark("merge: r/$name left out: ${e.message}")
                // Recording the gate lets leftOutAtGate report it until a fresh merge with this
                // name clears it.
                if (e.ageGated) gated += name.lowercase()
                ErrorLog.record("combined", "Left r/$name out of the combined feed", e, null)
            }
        }
    }

    private class Merge(val subreddits: List<String>) {
        var turns = 0

        /** Where the next refill starts in the ring. */
        var nextToFill = 0
        /**
         * Buffers are keyed once from subreddits, so getValue never fails for a name taken from
         * the ring.
         */
        val buffers: Map<String, ArrayDeque<Post>> = subreddits.associateWith { ArrayDeque() }
        val cursors: MutableMap<String, String> = mutableMapOf()
        val exhausted: MutableSet<String> = mutableSetOf()

        /** Done only when no source can produce and no buffer holds. */
        val done get() = subreddits.all { it in exhausted && buffers.getValue(it).isEmpty() }
    }

    // Single posts and comments are not merged; every such call goes to inner unchanged.
    override suspend fun post(permalink: String) = inner.post(permalink)

    override val growsThreads: Boolean get() = inner.growsThreads

    override suspend fun comments(post: Post) = inner.comments(post)

    override suspend fun reloadComments(post: Post) = inner.reloadComments(post)

    override suspend fun comments(post: Post, onPartial: suspend (List<Comment>) -> Unit) = inner.comments(post, onPartial)

    override suspend fun reloadComments(post: Post, onPartial: suspend (List<Comment>) -> Unit) = inner.reloadComments(post, onPartial)

    override suspend fun allComments(post: Post) = inner.allComments(post)

    override suspend fun cachedFirstPage(subreddit: String, sort: Sort, timeRange: TimeRange): PostPage? {
        val names = requestedSubreddits(subreddit)
        if (names.size >= 2) {
            // Each source's cached first page fills one buffer, merged
            // the same way as a connected load's first turn.
            val buffers = coroutineScope {
                // At most CACHED_PARTS sources are read, concurrently; awaitAll returns the
                // buffers in the shuffled order.
                order(names).take(CACHED_PARTS).map { name ->
                    // A source whose cache can't be read contributes nothing.
                    async {
                        val posts = try {
                            inner.cachedFirstPage(name, sort, timeRange)?.posts.orEmpty()
                        } catch (e: Exception) {
                            // Cancellation is rethrown so the surrounding coroutineScope can still
                            // cancel; other failures become an empty buffer.
                            if (e is CancellationException) throw e
                            emptyList()
                        }
                        // A misdirected page is left out entirely.
                        val kept = if (misdirected(name, posts)) emptyList() else posts.filterNot(hides)
                        ArrayDeque(kept)
                    }
                }.awaitAll()
            }
            // A post held by more than one source appears once.
            val seen = HashSet<String>()
            // Merged as turn 0 up to CACHED_PAGE posts; dropping repeated names afterwards can
            // leave fewer than 100.
            val page = mergeBuffers(sort, buffers, CACHED_PAGE, 0).filter { seen.add(it.name) }
            // The cached page carries no cursor, so no merge state is created from it; if every
            // part is empty, the single-name cache is tried instead.
            if (page.isNotEmpty()) return PostPage(page, null)
        }
        // Fall back to the page cached under the requested name, unless it's misdirected.
        return inner.cachedFirstPage(subreddit, sort, timeRange)?.takeIf { !misdirected(subreddit, it.posts) }
    }

    companion object {
        const val ID = "combined"

        /** Prefix of the cursors this feed hands out. */
        private const val CURSOR = "combined:"

        /** Most sources refilled in one turn. */
        const val FAN_OUT = 3

        /** Most sources read for the cached first page. */
        private const val CACHED_PARTS = 50

        /** Most posts in the cached first page. */
        private const val CACHED_PAGE = 100

        /** Posts asked of each source per refill after the first turn. */
        const val PER_SUBREDDIT = 25

        /** Largest page handed out on the first turn; it is also what that turn asks of its source. */
        const val FIRST_SCREEN = 3
    }
}
