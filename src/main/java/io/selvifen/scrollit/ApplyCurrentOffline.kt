/*
 * Applies offline handling with the current settings, and does nothing while settings are null.
 */
package io.selvifen.scrollit

internal fun FeedViewModel.applyCurrentOffline() {
    _state.value.settings?.let(::applyOffline)
}
