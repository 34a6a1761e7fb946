/*
 * Collects network kinds into the view model, keeping its network value and the state's online
 * flag in step.
 */
package io.selvifen.scrollit

import io.selvifen.scrollit.data.NetworkKind

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NetworkCollector(
    private val model: FeedViewModel,
) : FlowCollector<NetworkKind> {

    override suspend fun emit(kind: NetworkKind) {
        model.network.value = kind
        // Every kind other than NONE counts as online.
        model._state.update { it.copy(online = kind != NetworkKind.NONE) }
    }
}
