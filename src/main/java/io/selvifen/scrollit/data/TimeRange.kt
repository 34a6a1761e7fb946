/*
 * Lists the time windows a listing can be limited to, each with a short slug and a label for the
 * reader.
 */
package io.selvifen.scrollit.data

enum class TimeRange(val slug: String, val label: String) {
    HOUR("hour", "Past hour"),
    DAY("day", "Past 24 hours"),
    WEEK("week", "Past week"),
    MONTH("month", "Past month"),
    YEAR("year", "Past year"),
    ALL("all", "All time"),
}
