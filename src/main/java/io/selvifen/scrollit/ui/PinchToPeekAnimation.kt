/*
 * Suspends until a single progress animation finishes, moving the shared scale and offset states
 * together from their starting values back to rest.
 */
package io.selvifen.scrollit.ui

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.util.lerp

/**
 * Animates a peeked pane from [fromScale] and [fromOffset] back to scale 1 at offset zero.
 */
internal suspend fun pinchToPeekAnimation(
    fromScale: Float,
    fromOffset: Offset,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    animate(
        initialValue = 0f,
        targetValue = 1f,
        initialVelocity = 0f,
        animationSpec = Motion.medium(),
    ) { progress, _ ->
        scale.floatValue = lerp(fromScale, 1f, progress)
        // At progress 0.5, scale 3 and offset (40, -20) become 2 and (20, -10).
        offset.value = lerp(fromOffset, Offset.Zero, progress)
    }
}
