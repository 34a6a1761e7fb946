package io.selvifen.scrollit.data

/** The comments block gives nothing back — a suspend block of `Unit`. */
private suspend fun commentsUnit(list: List<Comment>) = Unit
