/*
 * Draws the fixed r/popular entry as a SubredditRow with a Whatshot badge, never live and with no
 * pin control.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.runtime.Composable

/**
 * Lazy Column row for r/popular.
 */
class PopularRowItem(
    private val onPick: (String) -> Unit,
) {
    /**
     * Tapping hands onPick the bare name "popular", without the "r/" prefix shown in the label.
     */
    @Composable
    operator fun LazyItemScope.invoke() = SubredditRow(
        label = "r/popular",
        icon = Icons.Filled.Whatshot,
        isPinned = false,
        onPick = { onPick("popular") },
        onTogglePin = null,
    )
}
