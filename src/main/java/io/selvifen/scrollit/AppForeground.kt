/*
 * Keeps a process-wide flag that is true while the app is at least started and false otherwise,
 * seeded from the current lifecycle state and then updated by start and stop events; `watch` must
 * be called once before `inFront` reflects anything but its initial false.
 */
package io.selvifen.scrollit

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.selvifen.scrollit.data.ErrorLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppForeground {

    private val _inFront = MutableStateFlow(false)
    val inFront: StateFlow<Boolean> = _inFront.asStateFlow()

    fun watch() {
        try {
            val lifecycle = ProcessLifecycleOwner.get().lifecycle
            // Seeds the flag from the current state so collectors get the right value before any
            // later event.
            _inFront.value = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> _inFront.value = true
                    Lifecycle.Event.ON_STOP -> _inFront.value = false
                    else -> Unit
                }
            })
        } catch (exception: Throwable) {
            // If this fails, `inFront` keeps whatever value it held by then, so it may stay false
            // for good.
            ErrorLog.record(
                "app",
                "Could not watch whether the app is on screen",
                exception,
            )
        }
    }
}
