/*
 * As a fun interface, any lambda can supply the gating policy.
 */
package io.selvifen.scrollit.ui

/**
 * Gate on shared-storage access: [action] is the closure that touches storage
 * and is meant to run only when that access is allowed.
 */
fun interface StorageGate {
    /**
     * Returning Unit means the caller gets no signal when the action is withheld.
     */
    fun whenAllowed(action: () -> Unit)
}
