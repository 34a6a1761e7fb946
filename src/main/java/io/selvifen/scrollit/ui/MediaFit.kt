/*
 * Works out the tallest a picture may be drawn, from the pane height less the padding and the
 * reserved space.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The least height a picture is given, however little room the pane leaves. */
internal val MIN_MEDIA_FIT = 160.dp

/** The feed page's [MediaFit], for the post pane's pictures; null outside the feed. */
val LocalMediaFit: ProvidableCompositionLocal<MediaFit?> = staticCompositionLocalOf { null }

/**
 * Pane-relative height cap for pictures. [verticalPadding] is the collection's
 * top+bottom content padding; [maxHeight] never goes below [MIN_MEDIA_FIT].
 */
class MediaFit(val verticalPadding: Dp, val capsPictures: Boolean = true) {
    /**
    * Vertical space reserved besides the padding, in px, subtracted in [maxHeight].
    */
    var reserved by mutableIntStateOf(0)

    /** The pane's full height in px; Int.MAX_VALUE until measured, which leaves [maxHeight] unconstrained. */
    var paneHeight by mutableIntStateOf(Int.MAX_VALUE)

    /** The pane height less padding and [reserved], at least [MIN_MEDIA_FIT]; unconstrained until the pane is measured. */
    fun maxHeight(density: Density): Int {
        // Before the pane is measured there is no cap.
        if (paneHeight == Int.MAX_VALUE) return Int.MAX_VALUE
        // Reading these Compose states lets callers that call this during composition update when
        // they change.
        val chrome = density.run { verticalPadding.roundToPx() } + reserved
        // For example, with a 2000 px pane, 32 dp padding at density 2 (64 px) and 100 px
        // reserved, the result is 1836 px, unless MIN_MEDIA_FIT is larger.
        return (paneHeight - chrome).coerceAtLeast(density.run { MIN_MEDIA_FIT.roundToPx() })
    }
}
