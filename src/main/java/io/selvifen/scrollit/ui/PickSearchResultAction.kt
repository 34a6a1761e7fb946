/*
 * Binds onPick to one fixed name as a no-argument function, usable wherever a () -> Unit callback
 * is expected.
 */
package io.selvifen.scrollit.ui

/**
 * Picks the search result [name].
 */
class PickSearchResultAction(
    private val onPick: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        onPick(name)
    }
}
