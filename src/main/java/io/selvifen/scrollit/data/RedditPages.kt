package io.selvifen.scrollit.data

/**
 * Reddit addresses the app reads.
 */
object RedditPages {

    /** The Reddit site root. */
    const val BASE = "https://www.reddit.com"

    /** The signed-in account's subscriptions on old Reddit, up to 100 to a page. */
    const val SUBSCRIPTIONS = "https://old.reddit.com/subreddits/mine/subscriber?limit=100"
}
