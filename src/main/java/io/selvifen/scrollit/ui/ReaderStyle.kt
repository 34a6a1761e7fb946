package io.selvifen.scrollit.ui

import io.selvifen.scrollit.data.AppFont

/** Colours (as strings), font and text scale used to style the reader view. */
data class ReaderStyle(
    val background: String, val text: String, val muted: String, val accent: String,
    val surface: String, val rule: String, val font: AppFont, val scale: Float,
)
