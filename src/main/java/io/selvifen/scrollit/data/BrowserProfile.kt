/*
 * Wipes the in-app browser's cache and stored data. It uses the browser's own profile when
 * WebProfiles reports one, and clears all WebView storage otherwise.
 */
package io.selvifen.scrollit.data

import android.content.Context
import android.webkit.WebStorage

object BrowserProfile {

    /** Whether the browser has a storage profile of its own. */
    val keepsSignIns: Boolean get() = WebProfiles.separated

    /** Clears the browser's cache and storage, then runs [then]. */
    fun clear(context: Context, then: () -> Unit = {}) {
        clearCache(context, WebJar.BROWSER)
        if (WebProfiles.separated) {
            // Here [then] is handed to WebProfiles.clear rather than called directly.
            WebProfiles.clear(WebJar.BROWSER, then)
        } else {
            // Without a separate profile, all WebView storage is cleared.
            WebStorage.getInstance().deleteAllData()
            then()
        }
    }
}
