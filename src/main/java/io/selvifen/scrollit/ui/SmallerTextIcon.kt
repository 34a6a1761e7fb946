package io.selvifen.scrollit.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Icon for shrinking the feed text size.
 */
@Suppress("ktlint")
internal val smallerTextIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Remove,
        contentDescription = "Smaller text",
        modifier = Modifier.size(18.dp),
    )
}
