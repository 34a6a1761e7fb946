/*
 * Runs the view model's store load from a suspending context.
 */
package io.selvifen.scrollit

internal suspend fun FeedViewModel.loadStore() {
    store.load()
}
