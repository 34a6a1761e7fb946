/*
 * Collects sign-in values and refreshes the account each time true arrives; false values do
 * nothing.
 */
package io.selvifen.scrollit

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshOnSignIn(
    private val model: FeedViewModel,
) : FlowCollector<Boolean> {

    override suspend fun emit(signedIn: Boolean) {
        if (signedIn) {
            model.refreshAccount()
        }
    }
}
