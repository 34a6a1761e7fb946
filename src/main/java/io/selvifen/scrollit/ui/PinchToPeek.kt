/*
 * Runs one pinch-to-peek gesture that reads and writes shared scale and offset states, so whatever
 * draws from them follows the fingers. Once every pointer lifts, it may start a coroutine that
 * eases the pose toward a whole scale. That coroutine's Job is stored in settling so the next
 * gesture's first down can cancel it.
 */
package io.selvifen.scrollit.ui

import androidx.compose.animation.core.animate
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.util.lerp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One pinch-to-peek gesture:
 *
 *  - Waits for the first down and cancels any running settle animation.
 *  - Two or more pressed pointers zoom (scale kept in 1x to 4x) around their
 *    centroid and pan; the offset is then bounded for the new scale.
 *  - A single pointer pans only once the gesture has zoomed.
 *  - When all pointers are up after a zoom, a settle animation is launched into
 *    [settling]; a gesture that never zoomed leaves scale and offset untouched.
 */
internal suspend fun AwaitPointerEventScope.pinchToPeek(
    settling: MutableState<Job?>,
    scope: CoroutineScope,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    // With requireUnconsumed false, the gesture starts even when another handler has already
    // consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    // Stops a running settle; otherwise its animation would keep writing scale and offset over the
    // new gesture's values.
    settling.value?.cancel()
    var zooming = false
    while (true) {
        val event = awaitPointerEvent()
        // Only pressed pointers count, so lifting one finger of two turns the gesture into a
        // one-pointer pan.
        val pointers = event.changes.count { it.pressed }
        if (pointers == 0) break
        if (pointers > 1) {
            zooming = true
            // For example, scale 3.5 with a zoom of 1.5 gives 5.25, which is clamped to 4.
            val newScale = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 4f)
            // zoomedOffset gets the old scale here, so the scale must not be written until after
            // this line.
            offset.value = zoomedOffset(offset.value, scale.floatValue, newScale, event.calculateCentroid(), size) +
                event.calculatePan()
            scale.floatValue = newScale
            // The offset is bounded only after the new scale is stored, so the bound uses the new
            // zoom.
            offset.value = boundOffset(offset.value, scale.floatValue, size)
            event.changes.forEach { it.consume() }
        } else if (zooming) {
            offset.value = boundOffset(offset.value + event.calculatePan(), scale.floatValue, size)
            event.changes.forEach { it.consume() }
        }
    }
    if (zooming) {
        // Ease from the released pose to the nearest whole-number scale.
        val startScale = scale.floatValue
        val startOffset = offset.value
        settling.value = scope.launch {
            val target = nearest(startScale)
            // The offset scales by the same ratio as the scale and is then bounded for the target:
            // releasing at 2.6 with offset (100, 0) ends at scale 3 and offset about (115, 0), and
            // one that settles at 1x ends centred.
            val endOffset = boundOffset(startOffset * (target / startScale), target, size)
            animate(0f, 1f) { progress, _ ->
                scale.floatValue = lerp(startScale, target, progress)
                offset.value = lerp(startOffset, endOffset, progress)
            }
        }
    }
}

/**
 * The nearest whole-number scale in 1x to 4x (2.7x to 3x, 0.7x to 1x).
 */
private fun nearest(scale: Float): Float = scale.roundToInt().coerceIn(1, 4).toFloat()
