/*
 * Draws a row offering a community search for the typed text, routed to onSearch rather than a
 * pick callback, with no pin control.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable

/**
 * Lazy Column row that runs a community search for the [asked] text.
 */
class SearchRedditItem(
    private val asked: String,
    private val onSearch: (String) -> Unit,
) {
    /**
     * The label embeds asked unchanged in curly quotes, and a tap passes that same unchanged text
     * to onSearch.
     */
    @Composable
    operator fun LazyItemScope.invoke() = SubredditRow(
        label = "Search Reddit for “$asked”",
        icon = Icons.Filled.Search,
        isPinned = false,
        onPick = { onSearch(asked) },
        onTogglePin = null,
    )
}
