/*
 * Reports whether the Reader-Account web profile holds a reddit session, lists that profile's
 * reddit cookie names, and signs out by wiping it. Each entry point checks WebProfiles.separated
 * first and returns a neutral result when there is no separate profile.
 */
package io.selvifen.scrollit.data

import android.content.Context

/**
 * Session detection for the Reader-Account profile (see [WebProfiles] /
 * [WebJar]): a signed-in state is read from the reddit.com cookies held in
 * that profile's jar.
 */
object ReaderAccount {

    /**
     * Whether account auth is offered -- needs the separate profile.
     */
    val offered: Boolean get() = WebProfiles.separated

    /**
     * True when the Reader-Account profile's jar holds a reddit session.
     * Always false when there's no separate profile to check.
     */
    fun signedIn(): Boolean {
        if (!WebProfiles.separated) return false
        // An exception from the cookie lookup counts as having no cookies, so hasRedditSession
        // gets null instead of the call failing.
        val cookies = runCatching {
            WebProfiles.cookies(WebJar.READER_ACCOUNT).getCookie("https://www.reddit.com")
        }.getOrNull()
        return hasRedditSession(cookies)
    }

    /** Comma-joined names of the reddit.com cookies present, for diagnosis. */
    fun cookieNames(): String {
        if (!WebProfiles.separated) return ""
        val cookies = runCatching {
            WebProfiles.cookies(WebJar.READER_ACCOUNT).getCookie("https://www.reddit.com")
        }.getOrNull()
        // Null cookies become an empty string, so cookieNamesOf always gets text.
        return cookieNamesOf(cookies ?: "").joinToString(", ")
    }

    /**
     * Erase the Reader-Account jar and its on-disk cache, then report done
     * -- reported immediately when there's no separate profile to erase.
     */
    fun signOut(context: Context, then: () -> Unit = {}) {
        if (!WebProfiles.separated) { then(); return }
        // The on-disk cache is cleared first; the jar clear that follows is what calls then.
        clearCache(context, WebJar.READER_ACCOUNT)
        WebProfiles.clear(WebJar.READER_ACCOUNT, then)
    }
}
