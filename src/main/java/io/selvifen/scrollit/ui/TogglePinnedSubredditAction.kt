/*
 * Binds onTogglePin to one pinned name, giving a no-argument function usable wherever a () -> Unit
 * callback is expected.
 */
package io.selvifen.scrollit.ui

/**
 * Toggles the pin state of the pinned subreddit [name].
 */
class TogglePinnedSubredditAction(
    private val onTogglePin: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        onTogglePin(name)
    }
}
