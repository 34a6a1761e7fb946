/*
 * Cancellation handler that unregisters the frame callback from the calling thread's Choreographer
 * for any cause, null included.
 */
package io.selvifen.scrollit

import android.view.Choreographer

internal class RemoveFrameCallback(
    private val callback: Choreographer.FrameCallback,
) : (Throwable?) -> Unit {

    override fun invoke(it: Throwable?) {
        Choreographer.getInstance().removeFrameCallback(callback)
    }
}
