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
internal object ComposableSingletonsDiagnosticsScreenKt {
    // Back icon
    internal val lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    // Copy icon
    internal val lambda_2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ContentCopy,
            contentDescription = "Copy log",
            modifier = Modifier.size(19.dp),
        )
    }

    // Download icon
    internal val lambda_3: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = "Save log to Downloads",
            modifier = Modifier.size(20.dp),
        )
    }

    // Share icon
    internal val lambda_4: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = "Share log",
            modifier = Modifier.size(19.dp),
        )
    }

    // Clear icon
    internal val lambda_5: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.DeleteOutline,
            contentDescription = "Clear log",
            modifier = Modifier.size(21.dp),
        )
    }

    // Label of the "Show detail" text button
    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text(
            text = "Show detail",
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
