/*
 * Fixed set of listing orders, each with a slug and a label; only TOP and CONTROVERSIAL take a
 * time range.
 */
package io.selvifen.scrollit.data

/** Listing sort order. Sorts with [usesTimeRange] take a time range. */
enum class Sort(val slug: String, val label: String, val usesTimeRange: Boolean) {
    BEST("best", "Best", false),
    HOT("hot", "Hot", false),
    NEW("new", "New", false),
    RISING("rising", "Rising", false),
    TOP("top", "Top", true),
    CONTROVERSIAL("controversial", "Controversial", true),
}
