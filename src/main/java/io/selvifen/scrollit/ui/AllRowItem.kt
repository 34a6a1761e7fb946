/*
 * Draws the fixed r/all entry as a SubredditRow, reusing the Whatshot badge that PopularRowItem
 * also shows, and offers no pin control.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.runtime.Composable

/**
 * Lazy Column row for r/all.
 */
class AllRowItem(
    private val onPick: (String) -> Unit,
) {
    /**
     * Tapping hands onPick the bare name "all", without the "r/" prefix.
     */
    @Composable
    operator fun LazyItemScope.invoke() = SubredditRow(
        label = "r/all",
        icon = Icons.Filled.Whatshot,
        isPinned = false,
        onPick = { onPick("all") },
        onTogglePin = null,
    )
}
