package io.selvifen.scrollit.ui

import androidx.compose.ui.text.SpanStyle

/** A paired span marker: its open and close markers and the style applied between them. */
internal data class Delimiter(val open: String, val close: String, val style: SpanStyle)
