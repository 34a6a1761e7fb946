package io.selvifen.scrollit.data

/** The pace note for a post read. */
internal fun BrowserSource.postJsonPaceNote(): String? = paceNote()
