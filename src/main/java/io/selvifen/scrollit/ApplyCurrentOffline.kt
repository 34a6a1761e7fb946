/*
 * Applies offline handling with the current settings, and does nothing while settings are null.
 */
package io.selvifen.scrollit

internal fun FeedViewModel.applyCurrentOffline() {
    _state.value.settings?.let(::applyOffline)
}

/**
 * A "download now" batch has ended, for any reason: the keep rule and the trickle go back to what
 * the current settings ask for.
 */
internal fun downloadNowEnded(model: FeedViewModel) {
    model.applyCurrentOffline()
}
