/*
 * Decides, when a vertical drag ends, whether to dismiss or animate the drag offset back to zero.
 */
package io.selvifen.scrollit.ui

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState
import kotlin.math.abs

// On release: beyond threshold (or fast fling) → dismiss; otherwise spring back.
private suspend fun settleDrag(
    velocity: Float,
    threshold: Float,
    haptics: Haptics,
    onDismiss: () -> Unit,
    dragY: MutableFloatState,
) {
    // Absolute values make either direction count, e.g. dragY -300 with threshold 200 dismisses.
    if (abs(dragY.value) > threshold || abs(velocity) > 2500f) {
        haptics.release()
        onDismiss()
    } else {
        animate(dragY.value, 0f, animationSpec = Motion.springy()) { v, _ -> dragY.value = v }
    }
}
