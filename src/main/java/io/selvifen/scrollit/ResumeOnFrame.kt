/*
 * Frame callback that resumes a waiting coroutine on the next frame, skipping the resume once the
 * continuation is no longer active.
 */
package io.selvifen.scrollit

import android.view.Choreographer

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class ResumeOnFrame(
    private val cont: CancellableContinuation<Unit>,
) : Choreographer.FrameCallback {

    override fun doFrame(frameTimeNanos: Long) {
        if (cont.isActive) cont.resume(Unit)
    }
}
