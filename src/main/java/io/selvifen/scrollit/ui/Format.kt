/*
 * Turns Unix-second timestamps and counts into short display labels; only timeAgo reads the clock.
 */
package io.selvifen.scrollit.ui

import java.util.Locale
import java.util.concurrent.TimeUnit

/** Compact relative time: "2m", "5h", "3d". "now" within the first minute. */
fun timeAgo(createdUtcSeconds: Long): String {
    // Zero or negative means no timestamp, and future times read as "now".
    if (createdUtcSeconds <= 0) return ""
    val diff = System.currentTimeMillis() - createdUtcSeconds * 1000
    if (diff < 0) return "now"
    val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
    if (minutes < 1) return "now"
    if (minutes < 60) return "${minutes}m"
    val hours = TimeUnit.MILLISECONDS.toHours(diff)
    if (hours < 24) return "${hours}h"
    val days = TimeUnit.MILLISECONDS.toDays(diff)
    if (days < 30) return "${days}d"
    // Months are 30-day blocks and years are 365-day blocks, so 75 days gives "2mo" and 800 days
    // gives "2y".
    if (days < 365) return "${days / 30}mo"
    return "${days / 365}y"
}

/** Approximate count abbreviation: 987, 4.2k, 18k. */
fun compactCount(value: Int): String {
    val abs = kotlin.math.abs(value)
    return when {
        abs < 1000 -> value.toString()
        // 4200 gives "4.2k" and 4000 gives "4.0k", trimmed to "4k". From 100,000 up, division
        // truncates, so 187,900 gives "187k".
        abs < 100_000 -> String.format(Locale.US, "%.1fk", value / 1000f).replace(".0k", "k")
        else -> "${value / 1000}k"
    }
}
