package io.selvifen.scrollit.data

/** The pace note for a post read. */
private fun BrowserSource.postJsonPaceNote(): String = paceNote()
