package io.selvifen.scrollit.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the composable lambdas used by the feed screen.
 */
@Suppress("ktlint")
internal object FeedScreenIcons {
    // Leave-focus icon
    internal val leaveFocus: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.FullscreenExit,
            contentDescription = "Leave focus",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
