/*
 * Names every top-level screen the app can switch between.
 */
package io.selvifen.scrollit

enum class Screen {
    FEED,
    SETTINGS,
    DIAGNOSTICS,
    IMPORT,
    SIGN_IN,
    BROWSER,
    WELCOME,
    POST,
}
