/*
 * Merges posts from several subreddit buffers into one feed and checks whether an answer came from
 * the subreddits asked for. mergeBuffers drains the buffers in place. requestedSubreddits feeds
 * misdirected, and misdirection turns a detected mismatch into a logged RedditException.
 */
package io.selvifen.scrollit.data

import kotlin.collections.ArrayDeque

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
        badSubreddit = true,
    ).also {
        // The exception is logged before it is returned, so it is recorded even if the caller
        // never throws it.
        ErrorLog.record(source, "Answered with a different feed", it, "asked for r/$subreddit | $gist")
    }
}
