/*
 * Watches one WebView load for a suspended caller. Page events are filtered to documents this load
 * started, and their results are written on the shared Loading: documents, commit, HTTP status,
 * skipped subresources and finished. Each meaningful event resumes the continuation. A finish or a
 * main-frame failure completes loading.finished and settles the load, and a later non-blank page
 * start opens it again.
 */
package io.selvifen.scrollit.data

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class LoadPageClient(
    private val url: String,
    private val cont: CancellableContinuation<Unit>,
    private val view: WebView,
    private val leaving: Set<String>,
    private val loading: WebExtractor.Loading,
    private val extractor: WebExtractor,
) : WebViewClient() {
    /**
     * Set by the first non-blank page start. Commit and finish events that arrive before it are
     * ignored.
     */
    private var started = false
    /**
     * Set by a finish or a failure, so each is reported once until a new page starts.
     */
    private var settled = false

    /**
     * The documents this load has started, beginning with the url asked for; a redirect
     * adds the page it arrives at. isThisLoad judges page events against these.
     */
    private val mine = mutableSetOf(url)

    private fun wake() {
        // After the first resume the continuation is no longer active, so later events do not
        // resume it again.
        if (cont.isActive) cont.resume(Unit)
    }

    /**
     * Judges the page against the view's current url and the pages being left, as well as mine.
     */
    private fun ours(at: String) = isThisLoad(at, mine, view.url, leaving)

    /** Blank pages are not counted as a start of this load. */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        if (isBlankPage(url)) return
        started = true
        // A new document, such as a redirect target, reopens the load so that its own finish is
        // counted.
        settled = false
        mine.add(url)
        loading.documents.add(url)
        // The check is marked only once per Loading, even when several challenge pages start.
        if (isBrowserCheck(url) && !loading.challenged) {
            loading.challenged = true
            Timeline.mark("browser ${extractor.which(view)}: Reddit sent its browser check " +
                    "(js_challenge); the page is answering it")
        }
        // A status recorded for another document does not belong to this page.
        if (loading.statusFor != url) loading.status = 0
        Timeline.mark("browser ${extractor.which(view)}: page started ${extractor.brief(url)}")
        wake()
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        if (started && ours(url)) {
            if (!loading.committed) Timeline.mark("browser ${extractor.which(view)}: page committed")
            loading.committed = true
            wake()
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        // For example, a finish for a page being left, or a second finish with no new start in
        // between, returns here without completing finished.
        if (!started || settled || !ours(url)) return
        settled = true
        loading.committed = true
        Timeline.mark("browser ${extractor.which(view)}: page finished")
        loading.finished.complete(Unit)
        wake()
    }

    /** A main-frame failure of this load settles it, as a finish would. */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame || settled) return
        val failed = request.url.toString()
        if (isBlankPage(failed)) return
        // Before any page started, only a failure of the url asked for counts. After that,
        // a failure of a page being left, which this load never started, is ignored.
        if (!started) {
            if (failed != url) return
        } else if (leaving.contains(failed) && failed !in mine) return
        settled = true
        Timeline.mark("browser ${extractor.which(view)}: page failed: " +
                "${error.errorCode} ${error.description}")
        loading.finished.complete(Unit)
        wake()
    }

    /** Subresources the reader skips get an empty answer instead of a fetch. */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Returning null lets WebView fetch the request as usual. Main-frame documents are never
        // blocked.
        if (request.isForMainFrame) return null
        if (readerSkips(request.url.host, request.url.path)) {
            loading.skipped.incrementAndGet()
            // An empty body stands in for the fetch, and each one is counted in loading.skipped.
            return WebResourceResponse("text/plain", "utf-8",
                ByteArrayInputStream(ByteArray(0)))
        }
        return null
    }

    /**
     * Records the HTTP error status of a main-frame document, unless it belongs to a page
     * being left that this load never started.
     */
    override fun onReceivedHttpError(
        view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse,
    ) {
        if (!request.isForMainFrame) return
        val address = request.url.toString()
        if (leaving.contains(address) && address !in mine) return
        // The status is paired with statusFor, so a later page start can clear a status that
        // belongs to a different document.
        loading.status = errorResponse.statusCode
        loading.statusFor = address
        Timeline.mark("browser ${extractor.which(view)}: HTTP ${errorResponse.statusCode} " +
                "for ${extractor.brief(address)}")
    }
}
