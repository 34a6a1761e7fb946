/*
 * Binds one subreddit name to the pin-toggle callback as a no-argument handler.
 */
package io.selvifen.scrollit.ui

internal class TogglePinSubreddit(
    private val onTogglePin: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        onTogglePin(name)
    }
}
