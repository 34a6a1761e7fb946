package io.selvifen.scrollit

import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.Settings

/** Everything the feed screen renders. */
data class FeedState(
    val settings: Settings? = null,
    val posts: List<Post> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    /** No further pages to load. */
    val endReached: Boolean = false,
    /** The last load found nothing new, though the feed has not ended. */
    val exhausted: Boolean = false,
    val error: String? = null,
    /** A note over the feed that is not an error; null when there is none. */
    val notice: String? = null,
    /** URL of a wall to be passed in a browser; null when there is none. */
    val ageGateUrl: String? = null,
    /** Comment state per key. */
    val comments: Map<String, CommentsState> = emptyMap(),
    val offline: Boolean = false,
    /** Device connectivity signal, separate from [offline]. Defaults to online. */
    val online: Boolean = true,
)
