package io.selvifen.scrollit.data

/** One comment in a thread; [depth] is its nesting level. */
data class Comment(
    val name: String,
    val author: String,
    val body: String,
    val score: Int,
    val scoreHidden: Boolean,
    val createdUtc: Long,
    val depth: Int,
    val isSubmitter: Boolean,
    val stickied: Boolean,
    val flair: String?,
    val media: List<String> = emptyList(),
)
