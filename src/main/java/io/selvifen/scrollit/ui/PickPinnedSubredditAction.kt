/*
 * Binds onPick to one pinned name, giving a no-argument function usable wherever a () -> Unit
 * callback is expected.
 */
package io.selvifen.scrollit.ui

/**
 * Picks the pinned subreddit [name].
 */
class PickPinnedSubredditAction(
    private val onPick: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        onPick(name)
    }
}
