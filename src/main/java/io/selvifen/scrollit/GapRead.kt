/*
 * Waits on the view model's stack ready call before the caller continues.
 */
package io.selvifen.scrollit

internal suspend fun FeedViewModel.gapRead() {
    stack.ready()
}
