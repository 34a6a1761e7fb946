package io.selvifen.scrollit.data

/** The pace note for a listing read. */
internal fun BrowserSource.readPaceNote(): String? = paceNote()
