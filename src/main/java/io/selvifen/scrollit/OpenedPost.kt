package io.selvifen.scrollit

import androidx.compose.runtime.Stable
import io.selvifen.scrollit.data.Post

/** A post opened on its own, for showing in the reader. */
@Stable
data class OpenedPost(
    val loading: Boolean = false,
    val post: Post? = null,
    val error: String? = null,
    /** The address that was asked for. */
    val url: String = "",
    /** True when the post is behind an age gate. */
    val ageGated: Boolean = false,
)
