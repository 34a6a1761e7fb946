/*
 * Draws one row from items by index and shows r/<name> without an icon. The pin state comes from
 * an exact match in pinned, and PickSearchResultAction and ToggleSearchResultPinAction capture the
 * bare name for both callbacks.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SearchResultSubredditItem(
    private val items: List<String>,
    private val pinned: List<String>,
    private val onPick: (String) -> Unit,
    private val onTogglePin: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sub = items[index]
        SubredditRow(
            label = "r/$sub",
            icon = null,
            isPinned = sub in pinned,
            onPick = PickSearchResultAction(onPick, sub),
            onTogglePin = ToggleSearchResultPinAction(onTogglePin, sub),
        )
    }
}
