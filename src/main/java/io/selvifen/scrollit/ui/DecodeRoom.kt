package io.selvifen.scrollit.ui

import androidx.compose.ui.unit.IntSize

/** Bitmap decode bounds: one for single pictures, one for galleries. */
internal data class DecodeRoom(val picture: IntSize, val gallery: IntSize)
