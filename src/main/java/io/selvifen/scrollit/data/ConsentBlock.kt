/*
 * Decides whether a request host belongs to a refused consent-management platform by checking the
 * host and each of its parent domains against a fixed set of host names.
 */
package io.selvifen.scrollit.data

/**
 * Hosts of consent-management platforms that are refused.
 *
 * Matching is by domain and suffix, so a listed host also matches its subdomains.
 */
object ConsentBlock {

    /**
     * Entries are lowercase with no trailing dot, because lookups normalise the host the same way
     * before comparing.
     */
    private val HOSTS = setOf(
        "cdn.cookielaw.org",
        "optanon.blob.core.windows.net",
        "geolocation.onetrust.com",
        "cookie-cdn.cookiepro.com",
        "consent.cookiebot.com",
        "consentcdn.cookiebot.com",
        "app.usercentrics.eu",
        "api.usercentrics.eu",
        "privacy-proxy.usercentrics.eu",
        "web.cmp.usercentrics.eu",
        "cmp.quantcast.com",
        "cmp.inmobi.com",
        "mgr.consensu.org",
        "sdk.privacy-center.org",
        "api.privacy-center.org",
        "cdn.privacy-mgmt.com",
        "cdn.sp-prod.net",
        "consent.trustarc.com",
        "consent-pref.trustarc.com",
        "consent.truste.com",
        "cdn.iubenda.com",
        "cmp.osano.com",
        "cdn-cookieyes.com",
        "cdn.consentmanager.net",
        "static.axept.io",
        "client.axept.io",
        "app.termly.io",
        "cdn.cookie-script.com",
        "cdn.cookiehub.eu",
        "consent.cookiefirst.com",
        "cmp.uniconsent.com",
        "clickiocmp.com",
        "fundingchoicesmessages.google.com",
    )

    /** True when [host] is, or sits under, a listed host. */
    fun blocks(host: String?): Boolean {
        if (host.isNullOrEmpty()) return false
        // For example, "A.cdn.IUBENDA.com." becomes "a.cdn.iubenda.com", fails the lookup, then
        // "cdn.iubenda.com" matches on the next pass.
        var h = host.lowercase().removeSuffix(".")
        // Walk up the parent domains, never down to the bare top-level domain.
        while (true) {
            if (h in HOSTS) return true
            // A host with no dot that is not itself listed returns false here.
            val next = h.indexOf('.').takeIf { it >= 0 } ?: return false
            h = h.substring(next + 1)
            // So "shop.example.org" tries itself and "example.org", but "org" is never looked up.
            if (h.indexOf('.') < 0) return false // stop at the root domain
        }
    }
}
