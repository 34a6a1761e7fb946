/*
 * Loads the feed url only when a reload is asked for or a different url is loaded. It then takes
 * the post count, scrolls to grow the listing, and reads it. loadedFeedUrl and stalledAt are
 * shared on the extractor with later reads: the first lets the next read skip loading, the second
 * records where growth stopped. A failed count returns with an empty text and the HTTP status.
 */
package io.selvifen.scrollit.data

import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope

/**
 * The feed read: loads the listing when needed, scrolls it down until the wanted count is
 * on it or it stops growing, then reads it.
 */
internal class FeedRead(
    private val reload: Boolean,
    private val extractor: WebExtractor,
    private val url: String,
    private val view: WebView,
    private val grow: Boolean,
    private val want: Int,
    private val offset: Int,
) : suspend (CoroutineScope) -> Extracted {
    override suspend operator fun invoke(scope: CoroutineScope): Extracted {
        val loading = if (reload || extractor.loadedFeedUrl != url) {
            // This is cleared before loading, so a load that fails or is cancelled leaves no url
            // behind.
            extractor.loadedFeedUrl = null
            // A fresh load starts without the last page's stall mark.
            extractor.stalledAt = 0
            extractor.load(view, url)
        } else {
            null
        }
        extractor.size(view)
        // Take the count early when the listing shows it, or else once the page has finished.
        val arrived = (if (loading != null) {
            extractor.early(view, loading, "listing", want, null, if (grow) 0 else 1)
        } else {
            // With no load, loading is null and the count is read after finish. A null from early
            // also falls back to this.
            null
        }) ?: extractor.afterFinish(view, loading, "count")
        // Only a load that got no HTTP error counts as the loaded feed.
        val status = loading?.status ?: 0
        if (loading != null && status < 400) extractor.loadedFeedUrl = url
        if (!arrived.optBoolean("ok")) {
            return Extracted(arrived.put("httpStatus", status), "")
        }
        val before = arrived.optInt("count")
        val preGrow = extractor.stalledAt
        var found = before
        var scrolls = 0
        var flat = 0
        // Scrolls in a row without new posts before giving up.
        val pauses = 1
        // Scrolling to the bottom makes the listing load its next batch.
        while (grow && found < want && flat < pauses) {
            scrolls++
            view.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null)
            val next = extractor.awaitGrowth(view, found)
            Timeline.mark("browser feed: scroll $scrolls: $found -> $next posts")
            if (next > found) {
                found = next
                flat = 0
            } else {
                flat++
            }
        }
        // Where a growing read stopped short, or 0.
        extractor.stalledAt = if (grow && found < want) found else 0
        // offset is passed through to readLarge, which reads the listing off the page.
        val extracted = extractor.readLarge(view, "listing", offset)
        Timeline.mark("browser feed: read ${extracted.json.optInt("total")} posts off the page")
        // Without grow a short list is what was asked for.
        if (grow) {
            extractor.reportIfShort(extracted.json, want, url, before, scrolls)
        }
        // The status is 0 when no load happened in this read.
        extracted.json.put("httpStatus", status)
        return extracted
    }
}
