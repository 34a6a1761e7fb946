/*
 * Draws one row of the pinned list by index and labels it r/<name> with no icon. The row is always
 * marked pinned, and both handlers receive the bare name through PickPinnedSubredditAction and
 * TogglePinnedSubredditAction.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PinnedSubredditItem(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
    private val onTogglePin: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sub = items[index]
        SubredditRow(
            label = "r/$sub",
            icon = null,
            isPinned = true,
            onPick = PickPinnedSubredditAction(onPick, sub),
            onTogglePin = TogglePinnedSubredditAction(onTogglePin, sub),
        )
    }
}
