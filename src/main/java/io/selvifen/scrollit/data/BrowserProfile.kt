/*
 * Wipes the in-app browser's cache and stored data. It uses the browser's own profile when
 * WebProfiles reports one, and clears all WebView storage otherwise.
 */
package io.selvifen.scrollit.data

import android.content.Context
import android.webkit.WebStorage
import android.webkit.WebView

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

const val REDDIT_SESSION_COOKIE = "reddit_session"

/** Picks the cookie jar and its flags for a web use, depending on whether profiles are separated. */
fun cookiePlan(use: WebUse, separated: Boolean): CookiePlan = when (use) {
    WebUse.BROWSER -> if (separated) CookiePlan(WebJar.BROWSER, false, false) else CookiePlan(WebJar.READER, true, true)
    WebUse.IMPORT -> if (separated) CookiePlan(WebJar.IMPORT, true, true) else CookiePlan(WebJar.READER, true, true)
    WebUse.EMBED -> if (separated) CookiePlan(WebJar.BROWSER, false, false) else CookiePlan(WebJar.READER, false, true)
    WebUse.ACCOUNT -> if (separated) CookiePlan(WebJar.READER_ACCOUNT, false, false) else CookiePlan(WebJar.READER, true, true)
}

/** Wipe a jar's cache; where [WebProfiles.separated] holds, only after actually binding to that profile. */
internal fun clearCache(context: Context, jar: WebJar) {
    // If no WebView can be created, there is nothing to clear.
    val view = runCatching { WebView(context) }.getOrNull() ?: return
    try {
        if (!WebProfiles.separated || WebProfiles.attach(view, jar)) view.clearCache(true)
    } finally {
        view.destroy()
    }
}

fun hasRedditSession(cookies: String?): Boolean =
    (cookies ?: "").split(';').any {
        it.substringBefore('=').trim() == REDDIT_SESSION_COOKIE && it.substringAfter('=', "").isNotBlank()
    }

/** Names of every cookie in a raw Cookie header. */
fun cookieNamesOf(cookies: String): List<String> =
    cookies.split(';').map { it.substringBefore('=').trim() }.filter { it.isNotEmpty() }
