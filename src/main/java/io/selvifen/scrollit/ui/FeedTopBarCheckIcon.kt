/*
 * Shows a primary-tinted check mark only while hideRead is true, with "On" as its accessibility
 * description.
 */
package io.selvifen.scrollit.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun FeedTopBarCheckIcon(hideRead: Boolean) {
    // When hideRead is false, this composable emits no UI at all.
    if (hideRead) {
        Icon(
            imageVector = Icons.Filled.Check,
            tint = MaterialTheme.colorScheme.primary,
            contentDescription = "On",
        )
    }
}
