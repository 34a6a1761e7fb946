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
    /** The last refresh found nothing new. */
    val nothingNew: Boolean = false,
    val error: String? = null,
    /** URL of a wall to be passed in a browser; null when there is none. */
    val wallUrl: String? = null,
    /** Comment state per key. */
    val comments: Map<String, CommentsState> = emptyMap(),
    val offline: Boolean = false,
    /** Device connectivity signal, separate from [offline]. Defaults to online. */
    val online: Boolean = true,
)
