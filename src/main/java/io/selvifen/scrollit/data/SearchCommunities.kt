/*
 * Runs one community search: it starts a navigation and polls the page script while loading.
 * Otherwise it uses the post-load result, and a fatal or HTTP error outcome becomes a thrown
 * failure.
 */
package io.selvifen.scrollit.data

import android.webkit.WebView
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Loads the search page and polls the in-page "communities" dump with a
 * growing interval until it is ready for this navigation or the load
 * finishes, then falls back to the post-load result.
 */
internal suspend fun WebExtractor.searchCommunities(view: WebView, url: String): JSONObject {
    loadedFeedUrl = null
    val loading = load(view, url)
    size(view)

    var interval = WebExtractor.FIRST_POLL_MS
    if (!loading.finished.isCompleted) {
        var obj = runScript(view, "communities")
        while (true) {
            if (obj.optBoolean("ok") && obj.optBoolean("ready")) {
                val checkUrl = obj.optString("url")
                if (loading.answeredBy(checkUrl)) return obj
            }
            withTimeoutOrNull(interval) { awaitCommunitiesFinished(loading) }
            // The interval grows 100, 150, 225, 337 and then stays at 400 ms, since 337 * 3 / 2 =
            // 505 is capped.
            interval = (interval * 3 / 2).coerceAtMost(WebExtractor.POLL_INTERVAL_MS)
            if (loading.finished.isCompleted) break
            obj = runScript(view, "communities")
        }
    }

    val obj = afterFinish(view, loading, "communities")
    // Only a failed result that is fatal or has status 400 or more throws. Other failures are
    // returned as they are.
    if (!obj.optBoolean("ok") && (obj.optBoolean("fatal") || loading.status >= 400)) {
        throw failure(obj.put(WebExtractor.HTTP_STATUS, loading.status), url)
    }
    return obj
}
