/*
 * Connects the WebView's script-result callback to a suspended coroutine, so evaluateRaw can
 * return the script's string result directly.
 */
package io.selvifen.scrollit.data

import android.webkit.ValueCallback
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

/**
 * Marks the call as answered and resumes the waiting continuation with the
 * script result, if it is still active.
 */
internal class JavascriptResultCallback(
    private val answered: Ref.BooleanRef,
    private val cont: CancellableContinuation<String>,
) : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        // This is set before the active check, so the caller sees that a reply arrived even after
        // cancelling.
        answered.element = true
        if (cont.isActive) cont.resume(value)
    }
}
