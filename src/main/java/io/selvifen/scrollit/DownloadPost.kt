/*
 * Downloads one post for offline use by fetching the thread first, then its media only when the
 * thread call returns true. A false result or any failure adds the post name to skipped, except
 * for rate-limited failures.
 */
package io.selvifen.scrollit

import io.selvifen.scrollit.data.ErrorLog
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.RedditException
import io.selvifen.scrollit.data.Settings

import java.util.concurrent.CancellationException

internal suspend fun FeedViewModel.downloadPost(key: String, post: Post, settings: Settings) {
    try {
        val threadOk = stack.downloader.thread(key, post)
        if (threadOk) {
            stack.downloader.media(key, post, settings)
        } else {
            // A false result skips the post without logging an error.
            skipped.add(post.name)
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is neither logged nor counted as a skip.
        throw e
    } catch (e: Exception) {
        // A rate-limited post is not skipped, so it can be tried again.
        if (e !is RedditException || !e.rateLimited) {
            skipped.add(post.name)
        }
        // Logged for every failure other than cancellation, rate-limited ones included.
        ErrorLog.record("offline", "Could not download a thread", e, "post: ${post.name}")
    }
}
