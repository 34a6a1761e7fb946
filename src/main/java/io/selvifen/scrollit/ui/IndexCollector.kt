/*
 * Forwards page indices collected from a flow to onIndexChange, updating the shared handover flag
 * on the way.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class IndexCollector(
    private val start: Int,
    private val onIndexChange: (Int) -> Unit,
    private val handover: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Returning to start later does not restore the flag; only false is ever written here.
        if (value != start) handover.value = false
        onIndexChange(value)
    }
}
