/*
 * Gates WebView loading on a cookie plan worked out from the use and a separation flag. create
 * must run first: it attaches the WebView to the plan's jar, and if that attach fails it drops
 * separation, which changes the plan. When the plan clears cookies on entry, entered must record
 * the key under the current plan before mayLoad allows a load. All state is Compose state, so
 * readers recompose when it changes.
 */
package io.selvifen.scrollit.ui

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.selvifen.scrollit.data.CookiePlan
import io.selvifen.scrollit.data.WebProfiles
import io.selvifen.scrollit.data.WebUse
import io.selvifen.scrollit.data.cookiePlan

/**
 * Decides when a session's WebViews may load, based on its cookie plan.
 *
 * A WebView may load an entry only after [create] has run and, when the plan
 * clears cookies on entry, only once that entry has been recorded as cleared
 * under the current plan via [entered].
 */
class CookieGate(private val use: WebUse, separated: Boolean) {
    /**
     * Compose state so that dropping separation in create changes plan for everyone reading it.
     */
    private var separated by mutableStateOf(separated)

    private var created by mutableStateOf(false)

    val plan: CookiePlan get() = cookiePlan(use, separated)

    /** The last entry recorded as cleared, paired with the plan it was cleared under. */
    private var clearedFor by mutableStateOf<Pair<Any?, CookiePlan>?>(null)

    /**
     * Creates a WebView attached to the plan's cookie jar. If the jar cannot be
     * attached, separation is dropped.
     */
    fun create(context: Context): WebView {
        val webView = WebView(context)
        // A changed plan no longer equals the one paired in clearedFor, so earlier clearances stop
        // counting.
        if (!WebProfiles.attach(webView, plan.jar)) separated = false
        created = true
        return webView
    }

    /** Whether a container may tell its WebView to load that entry. */
    fun mayLoad(key: Any?): Boolean =
        created && (!plan.clearOnEntry || clearedFor == key to plan)

    /** Records an entry's session as cleared, per [mayLoad]. */
    internal fun entered(key: Any?, plan: CookiePlan) {
        // mayLoad compares this pair with ==, so a different key or a later plan change blocks
        // loading until entered runs again.
        clearedFor = key to plan
    }
}
