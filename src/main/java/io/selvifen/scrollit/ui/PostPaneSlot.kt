/*
 * Hands the post pane a modifier that fills all the space its parent gives.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Post pane filling the available space. */
@Composable
internal fun PostPaneSlot(postPane: @Composable (Modifier) -> Unit) {
    postPane(Modifier.fillMaxSize())
}
