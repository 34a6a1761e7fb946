/*
 * Shows a primary-tinted check mark only while checked is true, with "On" as its accessibility
 * description.
 */
package io.selvifen.scrollit.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun FeedTopBarCheckIcon(checked: Boolean) {
    // When checked is false, this composable emits no UI at all.
    if (checked) {
        Icon(
            imageVector = Icons.Filled.Check,
            tint = MaterialTheme.colorScheme.primary,
            contentDescription = "On",
        )
    }
}
