/*
 * Colour palettes offered to the user, each with a display label.
 */
package io.selvifen.scrollit.data

enum class AppPalette(val label: String) {
    EMBER("Ember"),
    DEEP_PURPLE("Deep purple"),
    LAGOON("Lagoon"),
    CUSTOM("Your colour"),
}
