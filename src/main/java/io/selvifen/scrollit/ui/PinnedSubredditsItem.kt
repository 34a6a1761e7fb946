/*
 * Draws one row that stands for the whole pinned list, handing onPick every name at once as a
 * single "+"-joined string.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.runtime.Composable

/**
 * Lazy Column row that picks all [pinned] subreddits at once, joined with "+".
 */
class PinnedSubredditsItem(
    private val pinned: List<String>,
    private val onPick: (String) -> Unit,
) {
    /**
     * For pinned ["kotlin", "android"], the label reads "My subreddits (2)" and a tap calls
     * onPick("kotlin+android"); an empty list gives "(0)" and an empty joined string.
     */
    @Composable
    operator fun LazyItemScope.invoke() = SubredditRow(
        label = "My subreddits (${pinned.size})",
        icon = Icons.Filled.Bookmarks,
        isPinned = false,
        onPick = { onPick(pinned.joinToString("+")) },
        onTogglePin = null,
    )
}
