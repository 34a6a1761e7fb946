/*
 * Post predicate that is true when the view model hides the post from the feed.
 */
package io.selvifen.scrollit

import io.selvifen.scrollit.data.Post

internal class BrowserHidden(
    private val model: FeedViewModel,
) : (Post) -> Boolean {

    override fun invoke(it: Post): Boolean {
        return model.hiddenFromFeed(it)
    }
}
