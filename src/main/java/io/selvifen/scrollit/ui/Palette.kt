package io.selvifen.scrollit.ui

import androidx.compose.ui.graphics.Color

/** Resolved colours for one reader/article theme. */
internal class Palette(
    val accent: Color, val accentSoft: Color, val onAccent: Color, val accentContainer: Color,
    val ink: Color, val surface1: Color, val surface2: Color, val surface3: Color,
    val hairline: Color, val outlineVariant: Color,
    // Colour ramp for the reader bar's tail; defaults to the shared ThreadTail ramp.
    val threadTail: List<Color> = ThreadTail,
)
