/*
 * A Runnable that reloads the url only if the caller is still waiting, no document has started for
 * this load, and the view still belongs to the extractor.
 */
package io.selvifen.scrollit.data

import android.webkit.WebView
import kotlinx.coroutines.CancellableContinuation

/** Asks again for a page that was asked for and has not started. */
internal class NudgeTask(
    private val cont: CancellableContinuation<Unit>,
    private val loading: WebExtractor.Loading,
    private val view: WebView,
    private val extractor: WebExtractor,
    private val url: String,
) : Runnable {
    override fun run() {
        if (cont.isActive && loading.documents.isEmpty() &&
            (view == extractor.feedView || view == extractor.threadView)
        ) {
            Timeline.mark("browser ${extractor.which(view)}: no page start after " +
                    "5s; asking again")
            // Stopping first drops the pending request before the url is asked for again.
            view.stopLoading()
            view.loadUrl(url)
        }
    }
}
