package io.selvifen.scrollit.ui

import io.selvifen.scrollit.data.Comment

/** A comment as the screen lays it out: how many replies are hidden beneath it and whether it is collapsed. */
data class VisibleComment(
    val comment: Comment,
    val hiddenReplies: Int,
    val collapsed: Boolean,
)
