package io.selvifen.scrollit.data

import android.webkit.WebView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs the script in the WebView and suspends until its result arrives.
 * `answered` is set once the callback has fired, independent of whether the
 * continuation was still active at that point.
 */
internal suspend fun evaluateRaw(view: WebView, call: String, answered: Ref.BooleanRef): String =
    suspendCancellableCoroutine { cont ->
        view.evaluateJavascript(call, JavascriptResultCallback(answered, cont))
    }
