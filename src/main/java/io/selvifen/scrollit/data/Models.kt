/*
 * Reads link strings with start-anchored regexes: Reddit post paths, subreddit names, YouTube
 * video ids and whether a link is on YouTube. It also holds the feed's rule for hiding posts. Each
 * parser tries its patterns in a fixed order and returns the first match, or null when nothing
 * matches.
 */
package io.selvifen.scrollit.data

/**
 * File endings that mark an address as an image.
 */
internal val IMAGE_EXTENSIONS = listOf(".jpg", ".jpeg", ".png", ".webp", ".gif")

/**
 * `![alt](url)` inline-media references in rich text; group 1 is the url.
 */
internal val INLINE_EMBED = Regex("""!\[[^\]]*]\(([^)\s]+)\)""")

/**
 * A Reddit post address as a path, or null when [url] isn't one. Recognized spellings:
 *  - `/r/sub/comments/id/slug`   — the canonical URL, returned as its path;
 *  - `/r/sub/s/shareId`          — the share-sheet URL, returned as its path;
 *  - `redd.it/id`                — the short link, returned as `/comments/id/`;
 *  - `/user/acct/comments/id/`   — a post by a user, returned as `/comments/id/`;
 *  - `/comments/id`              — a permalink without the subreddit, returned as its path.
 */
fun redditPostPath(url: String): String? {
    // Every pattern is anchored with ^, so leading whitespace would make them all fail; trimming
    // prevents that.
    val link = url.trim()
    REDDIT_POST_LINK.find(link)?.let { return it.groupValues[1] }
    // The share path is returned without a trailing slash, since the slash sits outside group 1.
    REDDIT_SHARE_LINK.find(link)?.let { return it.groupValues[1] }
    REDDIT_SHORT_LINK.find(link)?.let { return "/comments/${it.groupValues[1]}/" }
    // A user-profile post names no subreddit, so only its id is kept and it is rebuilt as a bare
    // comments path.
    USER_POST_LINK.find(link)?.let { return "/comments/${it.groupValues[1]}/" }
    // The last fallback; when no pattern matches, the result is null.
    return BARE_POST_LINK.find(link)?.groupValues?.get(1)
}

/** `/r/sub/comments/id/slug` — group 1 runs to the first `?`, `#` or space. */
private val REDDIT_POST_LINK =
    Regex("^https?://(?:[\\w-]+\\.)?reddit\\.com(/r/[A-Za-z0-9_]+/comments/[A-Za-z0-9]+(?:/[^?#\\s]*)?)", RegexOption.IGNORE_CASE)

/**
 * The share sheet's `/r/sub/s/id` address, which names no post id.
 */
private val REDDIT_SHARE_LINK =
    Regex("^https?://(?:[\\w-]+\\.)?reddit\\.com(/r/[A-Za-z0-9_]+/s/[A-Za-z0-9]+)/?(?:[?#]|$)", RegexOption.IGNORE_CASE)

/** `redd.it/id` short links. */
private val REDDIT_SHORT_LINK =
    Regex("^https?://redd\\.it/([A-Za-z0-9]+)/?(?:[?#]|$)", RegexOption.IGNORE_CASE)

/** `/user/acct/comments/id/` and the `/u/` spelling: same post, account's root instead of a sub's. */
private val USER_POST_LINK =
    Regex("^https?://(?:[\\w-]+\\.)?reddit\\.com/(?:user|u)/[A-Za-z0-9_-]+/comments/([A-Za-z0-9]+)", RegexOption.IGNORE_CASE)

/** `reddit.com/comments/id`: a permalink without the subreddit. */
private val BARE_POST_LINK =
    Regex("^https?://(?:[\\w-]+\\.)?reddit\\.com(/comments/[A-Za-z0-9]+)(?:/[^?#\\s]*)?", RegexOption.IGNORE_CASE)

/**
 * The subreddit's name from a subreddit's home page or one of its sort tabs, else null.
 */
fun redditSubredditOf(url: String): String? =
    SUBREDDIT_LINK.find(url.trim())?.groupValues?.get(1)

/**
 * A subreddit's home page or one of its sort tabs, on any reddit.com subdomain.
 */
private val SUBREDDIT_LINK =
    Regex("^https?://(?:[\\w-]+\\.)?reddit\\.com/r/([A-Za-z0-9_]+)/?(?:(?:hot|new|top|rising|controversial|best)/?)?(?:[?#]|$)", RegexOption.IGNORE_CASE)

/** Watch, shorts, embed and live pages; group 1 is the 11-character video id. */
private val YOUTUBE_PAGE =
    Regex("^https?://(?:[\\w-]+\\.)?youtube(?:-nocookie)?\\.com/(?:watch\\?(?:[^#]*&)?v=|shorts/|embed/|live/)([\\w-]{11})", RegexOption.IGNORE_CASE)

/** Any youtube.com or youtu.be address, scheme included. */
private val YOUTUBE_HOST =
    Regex("^https?://(?:[\\w-]+\\.)?(?:youtube\\.com|youtu\\.be)(?:[/?#:]|$)", RegexOption.IGNORE_CASE)

/**
 * youtu.be links on any subdomain; group 1 is the 11-character id that follows the slash.
 */
private val YOUTUBE_SHORT_LINK =
    Regex("^https?://(?:[\\w-]+\\.)?youtu\\.be/([\\w-]{11})", RegexOption.IGNORE_CASE)

/**
 * The 11-character id inside any spelling of a YouTube video link — watch, shorts, embed,
 * live, and youtu.be. Anywhere else (the bare host, channel pages, other hosts) it's null.
 */
fun youTubeIdOf(url: String): String? {
    // Page forms are tried first. v= may come after other query parameters, so
    // "watch?list=x&v=abcdefghijk" still yields "abcdefghijk". Unlike the Reddit parsers, the
    // input is not trimmed.
    YOUTUBE_PAGE.find(url)?.let { return it.groupValues[1] }
    // Channel pages, the bare host and other hosts match neither pattern and give null.
    return YOUTUBE_SHORT_LINK.find(url)?.groupValues?.get(1)
}

/** A YouTube link — anything on the host, videos and all. */
fun isYouTubeLink(url: String): Boolean = YOUTUBE_HOST.containsMatchIn(url)

/** The feed's visibility rule. */
fun shouldShow(
    post: Post,
    hideNsfw: Boolean,
    hideRead: Boolean,
    seen: Set<String>,
    hideAutoModerator: Boolean,
): Boolean {
    // Each filter acts only when its flag is set, and any one match hides the post.
    if (hideNsfw && post.over18) return false
    // Read state is keyed by post.name, so seen must hold names in that form.
    if (hideRead && post.name in seen) return false
    if (hideAutoModerator && isAutoModerator(post.author)) return false
    // With every flag off, every post is shown.
    return true
}

/** "/u/AutoModerator" and "u/automoderator" both count. */
fun isAutoModerator(author: String?): Boolean {
    // A null author is never AutoModerator. At most one "/u/" and then one "u/" prefix are
    // stripped.
    val bare = author?.removePrefix("/u/")?.removePrefix("u/") ?: return false
    // The case-insensitive compare makes "automoderator" match as well.
    return bare.equals("AutoModerator", ignoreCase = true)
}
