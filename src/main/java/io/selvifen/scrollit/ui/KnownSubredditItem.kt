/*
 * Builds one lazy-list row from items by position and labels it r/<name>. It passes the bare name
 * to the pick and pin callbacks through PickSubreddit and TogglePinSubreddit objects.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Suggestion rows show no icon; the pin toggle reflects whether the subreddit is pinned.
class KnownSubredditItem(
    private val items: List<String>,
    private val pinned: List<String>,
    private val onPick: (String) -> Unit,
    private val onTogglePin: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sub = items[index]
        // For example, items = [a, b] and pinned = [b] give row 0 as r/a unpinned and row 1 as r/b
        // pinned.
        SubredditRow(
            label = "r/$sub",
            icon = null,
            isPinned = sub in pinned,
            onPick = PickSubreddit(onPick, sub),
            onTogglePin = TogglePinSubreddit(onTogglePin, sub),
        )
    }
}
