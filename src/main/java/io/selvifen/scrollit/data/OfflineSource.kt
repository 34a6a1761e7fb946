/*
 * Answers PostSource calls from OfflineStore alone. A listing loads the stored post list under the
 * sitting key for subreddit, sort and time range, then pages it in memory. Comments are parsed
 * from a stored thread with the browser source's parser.
 */
package io.selvifen.scrollit.data

/**
 * Reading without a session: serves only what has been kept on device. Anything that was never
 * downloaded is reported plainly.
 */
class OfflineSource(private val store: OfflineStore) : PostSource {

    override val growsThreads: Boolean
        get() = false

    override suspend fun listing(
        subreddit: String,
        sort: Sort,
        timeRange: TimeRange,
        after: String?,
        limit: Int,
    ): PostPage {
        // A missing list throws. A stored but empty list gives an empty page with no cursor.
        val posts = store.posts(OfflineStore.sittingKey(subreddit, sort, timeRange))
            ?: throw RedditException(NOTHING_KEPT)
        return pageOf(posts, after, limit)
    }

    override suspend fun comments(post: Post): List<Comment> {
        val json = store.thread(post.name)
        if (json != null) return BrowserSource.parseComments(json)

        // A post with comments whose thread wasn't kept can't be shown offline.
        if (post.numComments != 0) throw RedditException(THREAD_NOT_KEPT)
        return emptyList()
    }

    companion object {
        const val NOTHING_KEPT = "You're offline, and nothing is downloaded for this feed."
        const val THREAD_NOT_KEPT = "These comments weren't downloaded."

        /** Pages through the stored posts; cursors are post names, as they are online. */
        internal fun pageOf(posts: List<Post>, after: String?, limit: Int): PostPage {
            // With posts a, b, c, d, after="b" and limit 2, start is 2 and the page is [c, d]. A
            // cursor not found gives -1 + 1, so paging starts from the first post again.
            val start = if (after == null) 0 else posts.indexOfFirst { it.name == after } + 1
            val page = posts.drop(start).take(limit)
            val more = start + page.size < posts.size
            // In the example, 2 + 2 < 4 is false, so the last page has a null cursor.
            return PostPage(page, page.lastOrNull()?.name.takeIf { more })
        }
    }
}
