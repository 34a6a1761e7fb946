package io.selvifen.scrollit

import io.selvifen.scrollit.data.Post

/**
 * The feed's hiding rule as a predicate over posts.
 */
internal fun FeedViewModel.hiddenFromFeedPredicate(): (Post) -> Boolean = ::hiddenFromFeed
