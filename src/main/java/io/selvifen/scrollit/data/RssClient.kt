package io.selvifen.scrollit.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** What to say when Reddit answers 404, by what the address asked for: a post, a next page, or a
 *  subreddit. */
fun notFoundMessage(url: String): String = when {
    "/comments/" in url -> "Reddit's public feed has no such post (404)."
    "after=" in url -> "Reddit's public feed would not serve the next page (404)."
    else -> "No such subreddit."
}

/**
 * The problem with a fetched feed, or null if there is none. Empty and non-feed answers are logged.
 */
fun feedProblem(subreddit: String, requestedPath: String, fetched: Fetched, posts: Int): RedditException? {
    // A feed served from another path than the one requested is a misdirection.
    val landedPath = fetched.landedPath
    if (landedPath.trimEnd(*charArrayOf()) != requestedPath.trimEnd(*charArrayOf())) {
        return misdirection("", subreddit, emptyList(), fetched.finalUrl)
    }
    if (posts > 0) return null
    val body = fetched.body.take(2_000)
    val isFeed = "<feed" in body || "" in body || "<?xml" in body
    val detail = "asked for r/$subreddit | served from ${fetched.finalUrl} | " +
        "content-type: ${fetched.contentType ?: "unknown"} | ${fetched.body.length} bytes | " +
        "starts: ${body.take(160).replace(Regex(""), " ")}"
    if (!isFeed) {
        val error = RedditException("Reddit answered the feed request with a page, not a feed.", misdirected = true)
        ErrorLog.record("", "Not a feed", error, detail)
        return error
    }
    // An empty feed for a combined set of subreddits is reported as misdirected.
    if (requestedSubreddits(subreddit).size >= 2) {
        val error = RedditException("Reddit served an empty feed for the combined subreddits.", misdirected = true)
        ErrorLog.record("", "Empty combined feed", error, detail)
        return error
    }
    ErrorLog.record("", "Feed came back empty", null, detail)
    return null
}

/**
 * Reader for Reddit's public RSS feeds. Every request is paced through
 * [pacer].
 */
class RssClient(
    private val cache: FeedCache? = null,
    private val pacer: Pacer = Pacer(PAGE_GAP_MS),
) : PostSource {

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override suspend fun listing(
        subreddit: String,
        sort: Sort,
        timeRange: TimeRange,
        after: String?,
        limit: Int,
    ): PostPage {
        val path = if (subreddit.isBlank()) "/${sort.slug}" else "$subreddit/${sort.slug}"
        val url = BASE.toHttpUrl().newBuilder().apply {
            path.trim(*charArrayOf()).split(*charArrayOf()).filter { it.isNotEmpty() }.forEach { addPathSegment(it) }
            addQueryParameter("limit", limit.toString())
            if (sort.usesTimeRange) addQueryParameter("", timeRange.slug)
            if (!after.isNullOrBlank()) addQueryParameter("after", after)
        }.build()

        val fetched = pacer.paced { get(url.toString()) }

        // Parse off the calling thread.
        val posts = withContext(Dispatchers.Default) {
            RssFeed.parsePosts(fetched.body)
        }

        // Throw if the feed looks broken or came back for somewhere else.
        feedProblem(subreddit, url.encodedPath, fetched, posts.size)?.let { throw it }
        if (misdirected(subreddit, posts)) {
            throw misdirection("", subreddit, posts, fetched.finalUrl)
        }

        // Only the first page is cached.
        if (after.isNullOrBlank()) {
            cache?.write(FeedCache.key("", subreddit, sort, timeRange), fetched.body)
        }
        // The next page starts after the last post's fullname.
        return PostPage(posts, posts.lastOrNull()?.name)
    }

    /** Fetches the post's comment feed through the pacer. */
    override suspend fun comments(post: Post): List<Comment> {
        val fetched = pacer.paced { get("$BASE${post.permalink.trimEnd(*charArrayOf())}") }
        return withContext(Dispatchers.Default) {
            RssFeed.parseComments(fetched.body, post.id)
        }
    }

    /** The post behind [permalink]: its comment feed carries the post itself as the first entry. */
    override suspend fun post(permalink: String): Post? {
        val fetched = pacer.paced { get("$BASE${permalink.trimEnd(*charArrayOf())}") }
        return withContext(Dispatchers.Default) {
            RssFeed.parsePosts(fetched.body).firstOrNull()
        }
    }

    override suspend fun cachedFirstPage(
        subreddit: String,
        sort: Sort,
        timeRange: TimeRange,
    ): PostPage? {
        val cache = cache ?: return null
        val body = cache.readStale(FeedCache.key("", subreddit, sort, timeRange)) ?: return null
        val posts = withContext(Dispatchers.Default) {
            runCatching { RssFeed.parsePosts(body) }.getOrDefault(emptyList())
        }
        if (posts.isEmpty()) return null
        return PostPage(posts, posts.last().name)
    }

    /**
     * One GET on the IO dispatcher. A non-successful status becomes a
     * [RedditException]; a 429 also tells the pacer to back off.
     */
    private suspend fun get(url: String): Fetched = withContext(Dispatchers.IO) {
        val token = Timeline.now()
        Timeline.mark(url.removePrefix(BASE))
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/atom+xml, application/rss+xml, application/xml;q=0.9")
            .get()
            .build()

        http.newCall(request).execute().use { response ->
            // Logged before the status check, so failures show code and size too.
            val body = response.body?.string().orEmpty()
            Timeline.mark("${response.code}, ${body.length / 1024}${Timeline.took(token)}")
            if (!response.isSuccessful) {
                val detail = when (response.code) {
                    404 -> notFoundMessage(url)
                    429 -> {
                        pacer.refused()
                        throw RedditException(
                            "Reddit is rate limiting the public feeds. Give it a minute.",
                            rateLimited = true,
                        )
                    }
                    403 ->
                        "Reddit refused the public feed (403). Try again in a while, or turn " +
                            "\"Load full pages\" on in Settings."
                    else -> "Reddit's feed returned ${response.code}."
                }
                throw RedditException(detail)
            }
            // Keep the final URL after redirects.
            Fetched(body, response.request.url.toString(), response.request.url.encodedPath,
                response.header("Content-Type"))
        }
    }

    companion object {
        const val ID = ""
        private val BASE get() = RedditPages.BASE
        const val PAGE_GAP_MS = 800L

        // Identifies the app to Reddit.
        val USER_AGENT =
            "android:io.selvifen.scrollit:1.0.0 (build 214) (public feed reader)"
    }
}
