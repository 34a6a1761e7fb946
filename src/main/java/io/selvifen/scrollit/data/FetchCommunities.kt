/*
 * Runs community search on the feed WebView under a 20-second limit, and always blanks the view
 * afterwards.
 */
package io.selvifen.scrollit.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal suspend fun WebExtractor.fetchCommunities(url: String): JSONObject {
    val wv = feed()
    return try {
        withTimeout(20_000L) { searchCommunities(wv, url) }
    } catch (e: TimeoutCancellationException) {
        wv.stopLoading()
        throw RedditException("Reddit took too long to search.")
    } catch (e: CancellationException) {
        wv.stopLoading()
        throw e
    } finally {
        blank(wv)
    }
}
