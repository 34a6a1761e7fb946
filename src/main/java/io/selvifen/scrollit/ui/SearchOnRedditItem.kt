/*
 * Draws a row that sends the typed text out to a browser page through onOpenSearchPage, with a
 * browser badge, never live and with no pin control.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.runtime.Composable
import io.selvifen.scrollit.data.BrowserSource

/**
 * Lazy Column row that opens the search page for the [asked] text.
 */
class SearchOnRedditItem(
    private val onOpenSearchPage: (String) -> Unit,
    private val asked: String,
) {
    /**
     * The string passed to onOpenSearchPage is whatever BrowserSource.searchUrl returns for asked,
     * and it is built on each tap rather than when the row is composed.
     */
    @Composable
    operator fun LazyItemScope.invoke() = SubredditRow(
        label = "Search on reddit.com",
        icon = Icons.Filled.OpenInBrowser,
        isPinned = false,
        onPick = {
            onOpenSearchPage(BrowserSource.searchUrl(asked))
        },
        onTogglePin = null,
    )
}
