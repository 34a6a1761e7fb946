/*
 * Forwards each page number emitted by a Flow to onPageChanged.
 */
package io.selvifen.scrollit.ui

import kotlinx.coroutines.flow.FlowCollector

internal class FeedPageCollector(
    private val onPageChanged: (Int) -> Unit,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Nulls are dropped, so onPageChanged never receives one.
        if (value != null) {
            onPageChanged(value)
        }
    }
}
