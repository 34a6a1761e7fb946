package io.selvifen.scrollit.data

/**
 * One stored article: its key ([sitting]) and when that was last touched, the post
 * text, when it was stored, its size in bytes, and whether it has been seen.
 */
data class StoredEntry(
    val sitting: String,
    val sittingTouched: Long,
    val post: String,
    val at: Long,
    val bytes: Long,
    val seen: Boolean,
)
