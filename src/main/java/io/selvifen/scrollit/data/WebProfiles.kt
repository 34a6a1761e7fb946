/*
 * Maps each WebJar to a WebView profile or to the default cookie jar. separated is checked once
 * and cached. attach binds a view to its profile, cookies returns the matching CookieManager, and
 * clear wipes a jar's storage and then its cookies before calling back. attach and clear log
 * failures and report them through return values or the callback rather than throwing.
 */
package io.selvifen.scrollit.data

import android.webkit.CookieManager
import android.webkit.WebView

import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * The cookie jars behind the app's WebViews: one profile per [WebJar] where the device
 * supports profiles, and the single default jar otherwise.
 */
object WebProfiles {

    /** Whether this device's WebView can keep profiles apart. */
    val separated: Boolean by lazy {
        // Any throw from the feature check counts as no support.
        try {
            WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Give a WebView the jar a screen is entitled to. Returns whether the jar now in hand
     * is the one asked for - false on a device without profiles.
     */
    fun attach(view: WebView, jar: WebJar): Boolean {
        // READER has no profile name, so it returns true without consulting separated.
        val named = jar.profileName ?: return true // the default jar: nothing to go looking for
        // Without profile support a named jar cannot be honoured. The view keeps the default jar
        // and the caller gets false.
        if (!separated) return false
        try {
            WebViewCompat.setProfile(view, named)
            return true
        } catch (t: Throwable) {
            ErrorLog.record("webview", "Could not give a WebView its own cookie jar ($named)", t)
            return false
        }
    }

    /** The cookie manager behind [jar]. */
    fun cookies(jar: WebJar): CookieManager {
        val named = jar.profileName ?: return CookieManager.getInstance()
        return ProfileStore.getInstance().getOrCreateProfile(named).cookieManager
    }

    /**
     * Clear [jar] - its cookies, and its storage too where it is a profile of its own.
     *
     * [then] runs once the clear has landed, or once it is clear that it cannot.
     */
    fun clear(jar: WebJar, then: () -> Unit = {}) {
        val manager = try {
            cookies(jar)
        } catch (t: Throwable) {
            ErrorLog.record(
                "webview", "Could not reach the ${jar.name.lowercase()} cookie jar", t,
            )
            // then still runs when the jar cannot be reached, so a caller waiting on it is not
            // left hanging.
            return then()
        }
        jar.profileName?.let {
            try {
                val profile = ProfileStore.getInstance().getOrCreateProfile(it)
                // A failure here is swallowed so the cookie removal below still happens.
                profile.webStorage.deleteAllData()
                profile.geolocationPermissions.clearAll()
            } catch (t: Throwable) {
                // The cookies are still cleared below.
            }
        }
        // then runs inside the removal callback, after flush, so it only fires once the cookies
        // are gone and persisted.
        manager.removeAllCookies {
            manager.flush()
            then()
        }
    }
}
