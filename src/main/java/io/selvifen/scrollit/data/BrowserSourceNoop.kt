package io.selvifen.scrollit.data

/** A coroutine block that does nothing. */
private suspend fun noopSuspend() = Unit
