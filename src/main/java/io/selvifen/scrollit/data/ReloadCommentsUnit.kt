package io.selvifen.scrollit.data

/** The reload block gives nothing back — a suspend block of `Unit`. */
private suspend fun reloadCommentsUnit(list: List<Comment>) = Unit
