/*
 * Returns a new mutable copy of the seen set from prefs, so callers can add entries without
 * changing prefs.
 */
package io.selvifen.scrollit

internal suspend fun FeedViewModel.seenRead(): MutableSet<String> {
    return prefs.seen().toMutableSet()
}
