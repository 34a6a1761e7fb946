/*
 * Text size steps, each with a scale factor, in order from smallest to largest so that
 * neighbouring entries are one step apart.
 */
package io.selvifen.scrollit.data

enum class AppTextSize(val label: String, val scale: Float) {
    TINY("Tiny", 0.82f),
    SMALL("Small", 0.90f),
    DEFAULT("Default", 1.00f),
    LARGE("Large", 1.12f),
    HUGE("Huge", 1.28f);

    /** Stepping past an end stays put rather than wrapping around. */
    fun smaller(): AppTextSize = AppTextSize.entries.getOrElse(ordinal - 1) { this }
    fun larger(): AppTextSize = AppTextSize.entries.getOrElse(ordinal + 1) { this }
}
