/*
 * Renders the lazy-list row for the search text and passes the raw typed string, without the r/
 * prefix, to both the pick and pin callbacks.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable

// A tappable row labeled "Go to r/<typed>" for the text typed into the search field.

internal class TypedSubredditItem(
    private val typed: String,
    private val pinned: List<String>,
    private val onPick: (String) -> Unit,
    private val onTogglePin: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The pinned state uses exact, case-sensitive list membership, so typing "Pics" while
        // "pics" is pinned shows the row as unpinned.
        SubredditRow(
            label = "Go to r/$typed",
            icon = Icons.Filled.Search,
            isPinned = typed in pinned,
            onPick = { onPick(typed) },
            onTogglePin = { onTogglePin(typed) },
        )
    }
}
