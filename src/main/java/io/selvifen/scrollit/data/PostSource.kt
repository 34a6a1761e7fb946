package io.selvifen.scrollit.data

/**
 * Where posts come from. Sources differ in what they can serve:
 *
 *  - [post] answers a direct permalink; sources that can't return null.
 *  - [comments] fetches a post's discussion; [allComments] full-loads a
 *    thread (same as [comments] by default).
 */
interface PostSource {

    /**
     * One page of a subreddit listing. [after] is the cursor from the
     * previous page; null means the start.
     */
    suspend fun listing(
        subreddit: String,
        sort: Sort,
        timeRange: TimeRange,
        after: String?,
        limit: Int = 25,
    ): PostPage

    /**
     * The first page as last fetched, if a cache exists. Null = nothing cached.
     */
    suspend fun cachedFirstPage(
        subreddit: String,
        sort: Sort,
        timeRange: TimeRange,
    ): PostPage? = null

    /**
     * The top-level comments to show up front.
     */
    suspend fun comments(post: Post): List<Comment>

    /**
     * Callback variant of [comments]: sources that load progressively may
     * forward partial results via [onPartial] before returning the full
     * thread.
     *
     * Default delegates to [comments] without any partial emission.
     */
    suspend fun comments(
        post: Post,
        onPartial: suspend (List<Comment>) -> Unit,
    ): List<Comment> = comments(post)

    /**
     * Force a fresh fetch from the source for [post]'s comments. Defaults to
     * [comments] for sources without a client-side cache layer.
     */
    suspend fun reloadComments(post: Post): List<Comment> = comments(post)

    /**
     * Streaming variant of [reloadComments]. Defaults to the no-partial base.
     */
    suspend fun reloadComments(
        post: Post,
        onPartial: suspend (List<Comment>) -> Unit,
    ): List<Comment> = reloadComments(post)

    /**
     * Whether this source grows its threads itself. Default false.
     */
    val growsThreads: Boolean get() = false

    /**
     * Resolve the single post behind a direct permalink. Null when this source
     * can't.
     */
    suspend fun post(permalink: String): Post? = null

    /**
     * The full thread. Defaults to [comments].
     */
    suspend fun allComments(post: Post): List<Comment> = comments(post)
}
