package io.selvifen.scrollit.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the composable icon lambdas used by the browser screen.
 */
@Suppress("ktlint")
internal object BrowserScreenIcons {
    // Close icon
    internal val close: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Close, contentDescription = "Close")
    }

    // Share icon
    internal val share: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = "Share link",
            modifier = Modifier.size(19.dp),
        )
    }

    // Open-in-browser icon
    internal val openInBrowser: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.OpenInBrowser,
            contentDescription = "Open in browser",
            modifier = Modifier.size(20.dp),
        )
    }
}
