/*
 * Lists the four roles a WebView can be put to.
 */
package io.selvifen.scrollit.data

/** What a WebView is used for. */
enum class WebUse {
    BROWSER,

    IMPORT,

    EMBED,

    ACCOUNT,
}
