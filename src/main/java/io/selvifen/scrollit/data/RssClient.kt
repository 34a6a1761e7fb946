package io.selvifen.scrollit.data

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
