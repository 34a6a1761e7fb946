/*
 * Stores each settings emission in the view model's state, then refreshes the feed when a field
 * that shapes the list changes. It retries the walls when reader sign-in changes. The first
 * emission has no previous settings, so it is only stored.
 */
package io.selvifen.scrollit

import io.selvifen.scrollit.data.Settings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SettingsCollector(
    private val model: FeedViewModel,
) : FlowCollector<Settings> {

    override suspend fun emit(settings: Settings) {
        // Read before the update so the comparisons below see the old settings.
        val previous = model._state.value.settings
        model._state.update { it.copy(settings = settings) }
        // Example: changing only timeRange makes this true, while a change in a field outside this
        // list leaves it false.
        val feedChanged =
            previous != null &&
                (previous.subreddit != settings.subreddit ||
                    previous.sort != settings.sort ||
                    previous.timeRange != settings.timeRange ||
                    previous.hideNsfw != settings.hideNsfw ||
                    previous.hideRead != settings.hideRead ||
                    previous.hideAutoModerator != settings.hideAutoModerator)
        if (feedChanged) {
            model.refresh()
        }
        // A change of reader sign-in retries the walls, unless the feed was just refreshed.
        if (previous != null && previous.readerSignIn != settings.readerSignIn) {
            // Also needs signedInReader and a signed-in account; otherwise a sign-in change does
            // nothing.
            if (!feedChanged && settings.signedInReader && model._accountSignedIn.value) {
                model.retryWalls()
            }
        }
    }
}
