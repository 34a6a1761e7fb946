/*
 * Holds a vector and its accessibility description and, when invoked in composition, draws them as
 * a Material 3 icon.
 */
package io.selvifen.scrollit.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The white chevron glyph shown inside the gallery's [GalleryChevron] button.
 */
internal class GalleryChevronIcon(
    private val icon: ImageVector,
    private val description: String,
) {
    @Composable
    operator fun invoke() {
        // The explicit white tint overrides the surrounding LocalContentColor.
        Icon(imageVector = this.icon, contentDescription = this.description, tint = Color.White)
    }
}
