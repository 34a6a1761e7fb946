/*
 * Passes the comments pane a modifier filling all available space, which the pane applies itself.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Comments pane filling the available space. */
@Composable
internal fun CommentsPaneSlot(commentsPane: @Composable (Modifier) -> Unit) {
    commentsPane(Modifier.fillMaxSize())
}
