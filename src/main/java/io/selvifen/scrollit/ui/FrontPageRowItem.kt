/*
 * Draws the fixed front-page entry as a SubredditRow with a home badge; the row is never live and,
 * with onTogglePin null, offers no pin control.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable

/**
 * Lazy Column row for the front page. Picking it passes an empty
 * subreddit name.
 */
class FrontPageRowItem(
    private val onPick: (String) -> Unit,
) {
    /**
     * As a LazyItemScope extension, this can only be invoked from inside a lazy list's item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() = SubredditRow(
        label = "Front page",
        icon = Icons.Filled.Home,
        isPinned = false,
        onPick = { onPick("") },
        onTogglePin = null,
    )
}
