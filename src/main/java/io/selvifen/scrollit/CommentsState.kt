package io.selvifen.scrollit

import io.selvifen.scrollit.data.Comment

/** Comment tree state, as held per key in [FeedState.comments]. */
data class CommentsState(
    val loading: Boolean = false,
    val error: String? = null,
    val comments: List<Comment> = emptyList(),
    /** Keys of comments whose subtree is collapsed. */
    val collapsed: Set<String> = emptySet(),
    val complete: Boolean = false,
    val deepening: Boolean = false,
    val growing: Boolean = false,
    /** The comments were refused behind an age gate. */
    val ageGated: Boolean = false,
)
