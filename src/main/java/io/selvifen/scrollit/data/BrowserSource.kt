/*
 * Turns reddit.com pages, which a WebExtractor hands back as JSON, into the posts, comments and
 * subreddit names that PostSource asks for. Feed reads and thread reads each queue on their own
 * lane of one shared Pacer through paced(). That call awaits ready first, and when a
 * RedditException reports a rate limit it slows the whole pacer. Feed paging keeps one FeedRun per
 * run id and feed URL: a first page (after == null) resets it, and later pages drop posts it
 * already returned. Threads that a page proved commentless go into a bounded set, so comments()
 * can skip reading them. The companion parses the extracted JSON into Post, Comment and Media
 * values.
 */
package io.selvifen.scrollit.data

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A feed read from logged-out reddit.com pages through a [WebExtractor].
 *
 * Every read goes through the shared [Pacer], and a rate-limit refusal slows
 * the pacer down for all later reads.
 */
@Suppress("TooManyFunctions")
class BrowserSource(
    internal val extractor: WebExtractor,
    private val cache: FeedCache? = null,
    private val pacer: Pacer = Pacer(PAGE_GAP_MS),
    /** Awaited before any read. */
    private val ready: suspend () -> Unit = {},
) : PostSource {
    // Both lanes come from the one pacer that refused() slows. Feed pages, post opens and
    // subreddit searches queue on feedLane, and thread reads queue on threadLane.
    private val feedLane = pacer.lane()
    private val threadLane = pacer.lane()

    /** Asks for one feed page for the reader. */
    override suspend fun listing(
        subreddit: String,
        sort: Sort,
        timeRange: TimeRange,
        after: String?,
        limit: Int,
    ): PostPage = listingFor(READER_RUN, subreddit, sort, timeRange, after, limit)

    /** A next page came back with nothing new, and it is worth saying why. */
    private fun reportEnd(
        url: String,
        held: Int,
    ) {
        // The wording depends on what the page held: a page of 25 posts that were all seen before
        // gives held = 25, so it reads as a repeated page, while held = 0 reads as the end of the
        // feed.
        ErrorLog.record(
            "browser",
            "Nothing new on the next page",
            null,
            "url: $url | the page held $held posts, none of them new \u2014 " +
                (if (held > 0) "Reddit served the same page again" else "the feed has ended"),
        )
    }

    /** A read through the shared pacer, holding a ratelimit to its word. */
    @Suppress("MagicNumber") // the page-room share is 1, its thread spend 2
    private suspend fun <T> paced(
        lane: Pacer.Lane,
        @Suppress("SameParameterValue")
        cost: Int = 1,
        block: suspend () -> T,
    ): T =
        try {
            // ready is awaited on every call, before the lane wait, and cost defaults to one unit
            // of the lane.
            ready(); lane.paced(cost, block)
        } catch (e: RedditException) {
            // Honoured here so every call site inherits the slow-down.
            if (e.rateLimited) {
                // Only a rate-limited RedditException slows the pacer, and every RedditException
                // is rethrown afterwards. Other exceptions are not caught here.
                pacer.refused()
                // The gap is shown in seconds, so a gapMs of 4000 reads as "4.0s".
                ErrorLog.record("browser", "Rate limited; slowing down", e, "now asking at most once every ${pacer.gapMs / 1000.0}s")
            }
            throw e
        }

    // The observer may be set from another thread, and each read site takes it once through ?. so
    // a null observer is skipped.
    @Volatile
    var observer: PayloadObserver? = null

    /** The same source for the downloader, its feed paging kept apart from the reader's. */
    val forDownloads: PostSource =
        object : PostSource {
            // DOWNLOAD_RUN gives the downloader a separate FeedRun even for the same feed URL. Its
            // first page then does not reset the reader's seen posts, and the reader's pages do
            // not hide posts from it.
            override suspend fun listing(
                subreddit: String,
                sort: Sort,
                timeRange: TimeRange,
                after: String?,
                limit: Int,
            ): PostPage = listingFor(DOWNLOAD_RUN, subreddit, sort, timeRange, after, limit)

            // Comments are delegated to the outer instance, so downloads share threadLane and the
            // empty-thread set with the reader.
            override suspend fun comments(post: Post): List<Comment> = this@BrowserSource.comments(post)
        }

    override val growsThreads = true

    // Keyed by "run|feedUrl". computeIfAbsent creates one FeedRun per key even when pages for it
    // are asked for concurrently.
    private val runs = ConcurrentHashMap<String, FeedRun>()

    /** Names of threads a page reported as having no comments, oldest first. */
    private val emptyThreads = LinkedHashSet<String>()

    /** Every page read lands in its own run, the reader from the feed and the downloads alike. */
    private suspend fun listingFor(
        run: String,
        subreddit: String,
        sort: Sort,
        timeRange: TimeRange,
        after: String?,
        limit: Int,
    ): PostPage {
        val feed = feedUrl(subreddit, sort, timeRange)
        val runId = "$run|$feed"
        val feedRun = runs.computeIfAbsent(runId) { FeedRun() }
        // A first-page request starts the run over, forgetting the posts and count seen so far.
        if (after == null) feedRun.reset()
        // Later pages pass the run's count along with the after cursor; the first page uses the
        // bare feed URL.
        val url = after?.let { pagedUrl(feed, it, feedRun.count) } ?: feed
        val began = Timeline.now()
        Timeline.mark(
            "page r/$subreddit: asked (${after?.let { "after $it" } ?: "first page"}), " +
                "pacer gap ${pacer.gapMs}ms",
        )
        val extracted =
            try {
                // Slow.watch gets paceNote as its reason, so a slow page can be blamed on pacing
                // when the pacer is holding or widened.
                Slow.watch("browser", "Loading more posts", Slow.Lane.FEED, { readPaceNote() }) {
                    paced(feedLane) { readListingPage(subreddit, began, url, limit, after) }
                }
            } catch (e: Exception) {
                // The failure is put on the timeline with its type and message, then rethrown
                // unchanged.
                Timeline.mark("page r/$subreddit: failed after ${Timeline.took(began)}: ${e.javaClass.simpleName}: ${e.message}")
                throw e
            }
        val json = extracted.json
        // Parsing runs on Dispatchers.Default. The empty threads are recorded before the posts are
        // built.
        val window =
            withContext(Dispatchers.Default) { listingWindow(json) }
        // A page that landed somewhere other than the asked subreddit throws here, before the
        // observer, the run or the cache see it.
        if (misdirected(subreddit, window.posts)) {
            val page = json.optJSONObject("page")
            throw misdirection("browser", subreddit, window.posts, page?.optString("url"))
        }
        observer?.listed(json)
        // Only posts this run has not shown yet, up to the limit.
        val posts = feedRun.unseen(window.posts).take(limit)
        // Only the posts actually returned are remembered. Posts cut off by take(limit) stay
        // unseen and can come back on the next page.
        feedRun.remember(posts)
        // Only the first page is cached.
        if (after == null && extracted.body.isNotEmpty()) {
            // The key uses "browser", the same value as ID, which cachedFirstPage reads back. A
            // non-empty body is required, and only first pages are written.
            cache?.write(FeedCache.key("browser", subreddit, sort, timeRange), extracted.body)
        }
        // A next page with nothing new is noted, so paging does not end silently.
        if (after != null && posts.isEmpty()) reportEnd(url, window.posts.size)
        Timeline.mark(
            "page r/$subreddit: ${window.posts.size} posts read, ${posts.size} new, " +
                "${extracted.body.length / 1024}KB, ${Timeline.took(began)} from asking",
        )
        // The next cursor is the last new post's name. When nothing was new it is null, which
        // gives the caller no next page.
        return PostPage(posts, posts.lastOrNull()?.name)
    }

    /** Threads whose count came back zero, and so must not be asked for again. */
    internal fun rememberEmptyThreads(json: JSONObject) {
        // An empty list returns before taking the lock.
        val empty = emptyThreadsIn(json)
        if (empty.isEmpty()) return
        synchronized(emptyThreads) {
            emptyThreads += empty
            // The LinkedHashSet keeps insertion order, so the oldest names are evicted first once
            // it holds more than 2,000. Adding a name already present does not move it.
            while (emptyThreads.size > EMPTY_THREADS_KEPT) emptyThreads.remove(emptyThreads.first())
        }
    }

    /** True when this card already told us its thread is empty. */
    private fun knownEmpty(post: Post): Boolean = post.numComments == 0 && synchronized(emptyThreads) { post.name in emptyThreads }

    /** All comments, flat. A commentless thread costs nothing. */
    override suspend fun comments(post: Post): List<Comment> = comments(post) {}

    // A thread is skipped only when this card shows zero comments and a page also proved it empty.
    // A card now showing comments is read even if its name is in the set.
    override suspend fun comments(
        post: Post,
        onPartial: suspend (List<Comment>) -> Unit,
    ): List<Comment> =
        if (knownEmpty(post)) {
            // A known-empty thread makes no lane wait and no network read.
            emptyList()
        } else {
            // A thread read costs two on the lane.
            readThread(post, COMMENTS_FIRST, cost = 2, onPartial)
        }

    /** Reads the thread again, even one known to be empty. */
    override suspend fun reloadComments(post: Post): List<Comment> = reloadComments(post) {}

    // No knownEmpty check here, so a reload always reads at COMMENTS_FIRST with cost 2.
    override suspend fun reloadComments(
        post: Post,
        onPartial: suspend (List<Comment>) -> Unit,
    ): List<Comment> = readThread(post, COMMENTS_FIRST, cost = 2, onPartial)

    // Asks for up to 200 comments at a cost of 4, with no partial updates.
    override suspend fun allComments(post: Post): List<Comment> =
        // One read for the whole thread.
        readThread(post, COMMENTS_WANTED, cost = 4)

    /** The raw thread payload, or null for a thread known to be empty. */
    suspend fun threadPayload(
        post: Post,
        cost: Int,
    ): JSONObject? {
        // Returns null instead of an empty object, so callers can tell a skipped thread from a
        // read one.
        if (knownEmpty(post)) return null
        // watch = false skips Slow.watch, and unlike readThread the observer is not told and
        // nothing is parsed.
        return threadJson(post, COMMENTS_FIRST, cost, onPartial = null, watch = false)
    }

    private suspend fun readThread(
        post: Post,
        want: Int,
        cost: Int,
        onPartial: (suspend (List<Comment>) -> Unit)? = null,
    ): List<Comment> {
        // The observer gets the raw JSON before it is parsed into comments.
        val json = threadJson(post, want, cost, onPartial, watch = true)
        observer?.threadRead(post, json)
        return withContext(Dispatchers.Default) {
            readThreadComments(json)
        }
    }

    private suspend fun threadJson(
        post: Post,
        want: Int,
        cost: Int,
        onPartial: (suspend (List<Comment>) -> Unit)?,
        watch: Boolean,
    ): JSONObject {
        val url = BASE + post.permalink.trimEnd('/') + "/?limit=" + want
        // Any request of 40 or fewer counts as a first read; 200 counts as the rest of the thread.
        val onFirst = want <= COMMENTS_FIRST
        // Each partial window from the extractor is parsed into comments before onPartial sees it.
        // When onPartial is null, the extractor gets null too.
        val partialRead =
            onPartial?.let { nudge ->
                val parsed: suspend (JSONObject) -> Unit = { window -> deliverParsed(window, nudge) }
                parsed
            }
        // Set once the read has its turn on the lane.
        val started = Ref.BooleanRef()
        val began = Timeline.now()
        Timeline.mark("comments ${post.name}: asked for $want")
        // started is set inside the paced block, so it turns true only once the lane grants this
        // read its turn.
        val read: suspend () -> JSONObject = {
            paced(threadLane, cost) { readThread(started, post, began, this@BrowserSource, url, want, onFirst, partialRead) }
        }
        val timed: suspend () -> JSONObject = { timedRead(post, began, read) }
        // Unwatched reads still keep their timeline marks.
        if (!watch) return threadJsonTimed(timed)
        // A pacing reason wins. Otherwise, until started is set, the note says the read is still
        // queued.
        return Slow.watch(
            "browser",
            if (onFirst) "Loading comments" else "Loading the rest of the thread",
            Slow.Lane.THREAD,
            { paceNote() ?: if (started.element) null else "not started yet, queued behind an earlier read" },
        ) { threadJsonTimed(timed) }
    }

    /** Reads one post by its permalink. */
    override suspend fun post(permalink: String): Post? {
        // permalink is appended as given, so it must start with a slash.
        val url = BASE + permalink
        val extracted =
            Slow.watch(
                "browser",
                "Opening the post",
                Slow.Lane.FEED,
                {
                    // Reads, for example, "via reddit.com · pacing reads at one per 4.0s", or just
                    // "via reddit.com" when paceNote is null.
                    buildString {
                        append("via reddit.com")
                        postJsonPaceNote()?.let { append(" · ").append(it) }
                    }
                },
            ) { paced(feedLane) { postJsonExtract(url) } }
        val json = extracted.json
        // A deep link names one post, so the first parsed is the one asked.
        val window =
            withContext(Dispatchers.Default) { postWindow(json) }
        // Returns null when the page parsed to no posts.
        return window.posts.firstOrNull()
    }

    /** The subreddits matching a phrase, by name. */
    suspend fun searchSubreddits(query: String): List<String> {
        val url = searchUrl(query)
        // A search costs one unit on feedLane, queuing with feed pages.
        val json = paced(feedLane) { extractor.extractCommunities(url) }
        return parseCommunities(json)
    }

    /** Why reads are slow right now, or null when they are not. */
    internal fun paceNote(): String? {
        // A hold left by a refusal takes precedence over a widened gap.
        val hold = pacer.holdRemainingMs
        return when {
            // Whole seconds, never below one: 400 ms left reads as "1s to go", 2,500 ms as "2s".
            hold > 0 -> "Reddit asked us to slow down, ${(hold / 1000).coerceAtLeast(1L)}s to go"
            // A note appears only once the gap has grown past the 2,000 ms default.
            pacer.gapMs > PAGE_GAP_MS -> "pacing reads at one per ${pacer.gapMs / 1000.0}s"
            else -> null
        }
    }

    /** The saved front page for cold starts, reparsed as posts. */
    override suspend fun cachedFirstPage(
        subreddit: String,
        sort: Sort,
        timeRange: TimeRange,
    ): PostPage? {
        // Returns null when no cache was given or no entry exists. readStale returns an entry
        // regardless of its age, which suits cold starts.
        val files = cache ?: return null
        val body = files.readStale(FeedCache.key(ID, subreddit, sort, timeRange)) ?: return null
        return withContext(Dispatchers.Default) {
            // The cached body is reparsed from scratch and seeds the empty-thread set like a live
            // page.
            cachedFirstPage(body)
        }
    }

    companion object {
        /**
         * Also the source tag in ErrorLog records and cache keys.
         */
        const val ID = "browser"
        val BASE get() = RedditPages.BASE

        /** The gap between page reads. */
        const val PAGE_GAP_MS = 2000L

        /** The download run's own id, its paging kept apart from reading's. */
        private const val DOWNLOAD_RUN = "download"

        /** The reader's run id. */
        private const val READER_RUN = "reader"

        const val FIRST_THREAD_TIMEOUT_MS = 20_000L

        /** Comments asked for in a first thread read. */
        const val COMMENTS_FIRST = 40

        /** Comments asked for when the whole thread is wanted. */
        const val COMMENTS_WANTED = 200

        /** How many empty thread names are remembered. */
        private const val EMPTY_THREADS_KEPT = 2_000

        /** The names a page proved to hold no comments. */
        fun emptyThreadsIn(json: JSONObject): List<String> {
            // A page without a "posts" array yields no names.
            val posts = json.optJSONArray("posts") ?: return emptyList()
            return buildList {
                for (index in 0 until posts.length()) {
                    val post = posts.optJSONObject(index) ?: continue
                    val name = post.optString("name")
                    // Only a read that actually looked may call anything empty.
                    if (name.isNotBlank() && post.optBoolean("commentsCounted") && post.optInt("numComments", -1) == 0) {
                        add(name)
                    }
                }
            }
        }

        /** The reddit.com listing URL for a feed, at its sort and time range. */
        fun feedUrl(
            subreddit: String,
            sort: Sort,
            timeRange: TimeRange,
        ): String {
            val builder = StringBuilder(BASE)
            if (subreddit.isNotBlank()) builder.append("/r/").append(subreddit)
            builder.append('/').append(sort.slug).append('/')
            // Only sorts that use a time range get "?t=", so pagedUrl must check for an existing
            // '?'.
            if (sort.usesTimeRange) builder.append("?t=").append(timeRange.slug)
            return builder.toString()
        }

        /** The feed URL moved past [after], with the count seen so far. */
        fun pagedUrl(
            feed: String,
            after: String,
            count: Int,
        ): String = "$feed${if ('?' in feed) '&' else '?'}count=$count&after=$after"

        /**
         * The query is trimmed and form-encoded, so "cat pics" becomes "q=cat+pics".
         */
        fun searchUrl(query: String): String =
            "$BASE/search/?q=" + URLEncoder.encode(query.trim(), "UTF-8") + "&type=communities"

        fun parseCommunities(json: JSONObject): List<String> {
            // A result without ok set to true yields no names, and blank entries are dropped.
            if (!json.optBoolean("ok")) return emptyList()
            val names = json.optJSONArray("subreddits") ?: return emptyList()
            return (0 until names.length()).map { names.optString(it) }.filter { it.isNotBlank() }
        }

        fun parseListing(json: JSONObject): PostPage {
            val posts = parseWindow(json).posts
            // A blank or missing after becomes null, ending paging.
            val after = json.optString("after").takeIf { it.isNotBlank() }
            return PostPage(posts, after)
        }

        fun parseWindow(json: JSONObject): FeedWindow {
            // Posts with no name, or entries that are not objects, are dropped.
            val array = json.optJSONArray("posts")
            val posts =
                if (array == null) {
                    emptyList()
                } else {
                    (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.let { readPost(it) } }
                }
            // names can list more than the posts parsed here, and offset, which defaults to 0,
            // places them in that list.
            val nameArray = json.optJSONArray("names")
            // Without a names list, the page's own posts are the window.
            val names =
                if (nameArray == null) {
                    posts.map { it.name }
                } else {
                    (0 until nameArray.length()).map { nameArray.optString(it) }
                }
            return FeedWindow(names, json.optInt("offset"), posts)
        }

        fun parseComments(json: JSONObject): List<Comment> {
            // Entries that are not objects, or that have no name, are dropped; a page without
            // "comments" yields an empty list.
            val array = json.optJSONArray("comments") ?: return emptyList()
            return (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.let { readComment(it) } }
        }

        private fun readPost(o: JSONObject): Post? {
            val name = o.optString("name")
            if (name.isBlank()) return null
            val url = o.optString("url")
            val thumbnail =
                o.optString("thumbnail").takeIf { it.startsWith("http") && !RedditParser.isRedditArtwork(it) }
            val body = RedditParser.embedsAsLinks(RssFeed.htmlToMarkdown(o.optString("bodyHtml")))
            // A link back to its own thread, or none at all, is a text post.
            val selfPost = "/comments/" in url || url.isBlank()
            // Gallery items may be objects with a url and optional fallback, or bare strings. Any
            // item whose url is not http(s) is dropped.
            val gallery =
                o.optJSONArray("gallery")?.let { array ->
                    (0 until array.length()).mapNotNull { index ->
                        val image =
                            when (val item = array.opt(index)) {
                                is JSONObject ->
                                    GalleryImage(item.optString("url"), item.optString("fallback").takeIf { it.isNotBlank() })
                                is String -> GalleryImage(item)
                                else -> null
                            }
                        image?.takeIf { it.url.startsWith("http") }
                    }
                }.orEmpty()
            val video = o.optJSONObject("video")?.let { readVideo(it, thumbnail) }
            // A post typed as video but with no usable stream is logged and falls through to the
            // other media checks.
            if (video == null && o.optString("postType") == "video") {
                ErrorLog.record(
                    "browser",
                    "Video post without a stream",
                    null,
                    "post: $name | url: $url | the page rendered no player the script recognises",
                )
            }
            // Precedence is gallery, then video, then text post, then classification of the link
            // URL.
            val media: Media? =
                when {
                    gallery.isNotEmpty() -> Media.Gallery(gallery)
                    video != null -> video
                    selfPost -> null
                    else -> {
                        val classified = RedditParser.classifyUrl(url, thumbnail)
                        val variants = readVariants(o)
                        // Width variants are attached only when the link classifies as an image
                        // and at least one variant was read.
                        if (classified is Media.Image && variants.isNotEmpty()) classified.copy(variants = variants) else classified
                    }
                }
            // A blank author shows as "[deleted]", and the permalink is normalised from permalink,
            // subreddit and id.
            return Post(
                name,
                o.optString("id"),
                o.optString("title"),
                o.optString("author").ifBlank { "[deleted]" },
                o.optString("subreddit"),
                o.optInt("score"),
                o.optInt("numComments"),
                o.optLong("createdUtc"),
                RedditParser.redditPath(o.optString("permalink"), o.optString("subreddit"), o.optString("id")),
                url,
                o.optString("domain"),
                o.optBoolean("over18"),
                o.optBoolean("spoiler"),
                body,
                null,
                media,
                thumbnail = thumbnail,
            )
        }

        private fun readVariants(o: JSONObject): List<ImageVariant> {
            val array = o.optJSONArray("variants") ?: return emptyList()
            // Variants need a positive width and an http url. The first entry per width is kept,
            // and the result is sorted narrowest first.
            return (0 until array.length())
                .mapNotNull { index ->
                    array.optJSONObject(index)
                        ?.let { ImageVariant(it.optInt("width"), it.optString("url")) }
                        ?.takeIf { it.width > 0 && it.url.startsWith("http") }
                }.distinctBy { it.width }
                .sortedBy { it.width }
        }

        private fun readVideo(
            v: JSONObject,
            thumb: String?,
        ): Media.Video? {
            val id = v.optString("id").takeIf { it.isNotBlank() }
            val hls = v.optString("hls").takeIf { it.startsWith("http") }
            val mp4 = v.optString("mp4").takeIf { it.startsWith("http") }
            // Needs at least one of id, hls or mp4. Otherwise there is no playable stream and the
            // caller logs it.
            if (id == null && hls == null && mp4 == null) return null
            val dash = id?.let { "https://v.redd.it/$it/DASHPlaylist.mpd" }
            // A direct mp4 wins. Without one, a 720 rendition is derived from the id, and with
            // neither the fallback is null.
            val fallback = mp4 ?: id?.let { "https://v.redd.it/$it/DASH_720.mp4" }
            // The video's own poster is preferred, then the post thumbnail.
            val poster = v.optString("poster").takeIf { it.startsWith("http") } ?: thumb
            return Media.Video(dash, hls, fallback, v.optInt("width"), v.optInt("height"), poster)
        }

        private fun readComment(o: JSONObject): Comment? {
            val name = o.optString("name")
            if (name.isBlank()) return null
            // Inline images are split out of the Markdown body into a separate list.
            val (body, images) = RedditParser.splitInlineImages(RssFeed.htmlToMarkdown(o.optString("bodyHtml")))
            return Comment(
                name,
                o.optString("author").ifBlank { "[deleted]" },
                body,
                o.optInt("score"),
                o.optBoolean("scoreHidden"),
                o.optLong("createdUtc"),
                o.optInt("depth"),
                o.optBoolean("isSubmitter"),
                o.optBoolean("stickied"),
                null,
                images,
            )
        }
    }
}
