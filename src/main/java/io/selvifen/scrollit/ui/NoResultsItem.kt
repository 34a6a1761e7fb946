/*
 * Fills the list with a single NoteRow when a search returns nothing.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.selvifen.scrollit.data.CommunitySearch

/**
 * Note row shown when a search found no communities; shows the search
 * error instead when there is one.
 */
class NoResultsItem(
    private val search: CommunitySearch,
    private val asked: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Only a null error falls back to the default message; any non-null error string, even
        // blank, is shown in its place.
        NoteRow(
            text = search.error ?: "Reddit listed no communities for “$asked”.",
        )
    }
}
