/*
 * Lets coroutines wait, with a time limit, until content is ready: starting a fill shuts the gate,
 * and either the first page with visible items or the end of the fill opens it.
 */
package io.selvifen.scrollit.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Tracks whether the content gate is open. State is held in a state flow so a
 * late waiter still sees the current value.
 */
class ContentGate {
    /**
     * Starts shut, so await blocks until pageLanded gets a positive count or fillEnded is called.
     */
    private val open = MutableStateFlow(false)
    val isOpen: Boolean get() = open.value

    /** A new fill has started: shut the gate. */
    fun fillStarted() {
        open.value = false
    }

    /** A page reported in; any [shown] above zero opens the gate. */
    fun pageLanded(shown: Int) {
        if (shown > 0) open.value = true
    }

    /** The fill is done: open the gate. */
    fun fillEnded() {
        open.value = true
    }

    /**
     * Suspends until the gate opens or [maxMs] elapses, returning whether it opened.
     */
    suspend fun await(maxMs: Long): Boolean =
        withTimeoutOrNull(maxMs) { open.first { it } } ?: false
}
