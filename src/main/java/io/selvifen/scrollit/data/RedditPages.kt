package io.selvifen.scrollit.data

/**
 * Reddit addresses the app reads.
 */
object RedditPages {

    /** The JVM system property that points the app at another Reddit (a local stand-in). */
    const val BASE_PROPERTY = "scrollit.reddit.base"

    /** The Reddit site root: [BASE_PROPERTY] when set, else the real site. */
    val BASE: String
        get() = System.getProperty(BASE_PROPERTY)?.trimEnd('/')?.ifBlank { null } ?: "https://www.reddit.com"

    /** The signed-in account's subscriptions on old Reddit, up to 100 to a page. */
    const val SUBSCRIPTIONS = "https://old.reddit.com/subreddits/mine/subscriber?limit=100"
}
