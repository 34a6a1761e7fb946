package io.selvifen.scrollit.data

/** One page of a feed. [after] is the cursor for the next page; null = end. */
data class PostPage(
    val posts: List<Post>,
    val after: String?,
)
