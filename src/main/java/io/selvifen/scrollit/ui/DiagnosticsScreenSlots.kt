package io.selvifen.scrollit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the composable lambdas used by the diagnostics screen.
 */
@Suppress("ktlint")
internal object DiagnosticsScreenSlots {
    // Back icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    // Copy icon
    internal val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ContentCopy,
            contentDescription = "Copy log",
            modifier = Modifier.size(19.dp),
        )
    }

    // Download icon
    internal val saveIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = "Save log to Downloads",
            modifier = Modifier.size(20.dp),
        )
    }

    // Share icon
    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = "Share log",
            modifier = Modifier.size(19.dp),
        )
    }

    // Clear icon
    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.DeleteOutline,
            contentDescription = "Clear log",
            modifier = Modifier.size(21.dp),
        )
    }

    // Label of the "Show detail" text button
    internal val showDetailLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Show detail",
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
