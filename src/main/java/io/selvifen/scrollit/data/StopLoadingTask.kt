/*
 * A Runnable that stops the view's load only while that view is still the extractor's feed or
 * thread view.
 */
package io.selvifen.scrollit.data

import android.webkit.WebView

/** Stops the view's load, if the view is still one of the extractor's. */
internal class StopLoadingTask(
    private val view: WebView,
    private val extractor: WebExtractor,
) : Runnable {
    override fun run() {
        if (view == extractor.feedView || view == extractor.threadView) view.stopLoading()
    }
}
