/*
 * Binds one subreddit name to the pick callback as a no-argument handler.
 */
package io.selvifen.scrollit.ui

internal class PickSubreddit(
    private val onPick: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        onPick(name)
    }
}
