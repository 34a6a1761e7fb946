package io.selvifen.scrollit.data

/**
 * A single post in a feed. [permalink] is the path on reddit.com (used for
 * share links). This is the common shape every feed source produces.
 */
data class Post(
    /** The t3_ fullname. */
    val name: String,
    /** Bare id, e.g. "abc123" (no t3_ prefix). */
    val id: String,
    val title: String,
    val author: String,
    /** Subreddit without the r/ prefix, e.g. "curiosity". */
    val subreddit: String,
    val score: Int,
    val numComments: Int,
    /** Creation time, UTC epoch seconds. */
    val createdUtc: Long,
    /** e.g. "/r/curiosity/comments/abc123/title/" */
    val permalink: String,
    /** The linked URL for link posts; for self posts, the permalink. */
    val url: String,
    val domain: String,
    val over18: Boolean,
    val spoiler: Boolean,
    val selftext: String,
    val flair: String?,
    val media: Media?,
    /** True when reddit hid the score. */
    val scoreHidden: Boolean = false,
    /** The feed's small preview picture, if any. */
    val thumbnail: String? = null,
) {
    /** Full share link. */
    val shareUrl: String get() = "https://reddit.com$permalink"
}
