/*
 * Binds onTogglePin to one fixed name as a no-argument function, usable wherever a () -> Unit
 * callback is expected.
 */
package io.selvifen.scrollit.ui

/**
 * Toggles the pin state of the search result [name].
 */
class ToggleSearchResultPinAction(
    private val onTogglePin: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        onTogglePin(name)
    }
}
