/*
 * Delegates to awaitFrames with a count of two, from within the feed view model.
 */
package io.selvifen.scrollit

// Suspends until two frames have been drawn.
internal suspend fun FeedViewModel.awaitTwoFrames() {
    awaitFrames(2)
}
