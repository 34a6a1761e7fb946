/*
 * Holds a feed's full name list with loaded posts; total counts names, not posts.
 */
package io.selvifen.scrollit.data

/**
 * A slice of a feed: all post [names] in it, an [offset] into them, and the loaded [posts].
 */
data class FeedWindow(
    val names: List<String>,
    val offset: Int,
    val posts: List<Post>,
) {
    val total: Int get() = names.size
}
