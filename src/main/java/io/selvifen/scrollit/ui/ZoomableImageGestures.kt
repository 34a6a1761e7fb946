/*
 * Runs one touch gesture: after a first press it loops over pointer events and updates the shared
 * scale and offset states on each one, so observers see the zoom live, while zoomBox is written
 * only once, when the gesture ends.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

/**
 * Pinch-zoom and pan-at-zoom handling for an image pane. Two or more fingers zoom around their
 * centroid and pan; a single finger pans only while the image is zoomed in. When every finger is
 * lifted, the final scale is reported through [zoomBox] and the gesture ends.
 */
internal suspend fun AwaitPointerEventScope.zoomGestures(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    zoomBox: MutableState<IntSize>,
) {
    // Accepts a down that another handler already consumed, so the gesture still begins.
    awaitFirstDown(requireUnconsumed = false)
    while (true) {
        val event = awaitPointerEvent()
        // A finger lifting in this event already counts as not pressed.
        val pointersDown = event.changes.count { it.pressed }
        if (pointersDown == 0) {
            // All fingers lifted: report the final scale and end the gesture.
            zoomedTo(zoomBox, scale.floatValue, size)
            return
        }
        // Pan is the centroid's movement since the previous event, and both branches use it.
        val pan = event.calculatePan()
        // With one finger at scale 1 neither branch runs and nothing is consumed, so the touch is
        // left to other handlers.
        if (pointersDown > 1) {
            // Pinch: zoom around the fingers' centroid, then apply the pan and keep the image in bounds.
            val previousScale = scale.floatValue
            // Example: scale 5 pinched 1.5x gives 7.5, which is clamped to 6; shrinking stops at
            // 1.
            val newScale = (previousScale * event.calculateZoom()).coerceIn(1f, 6f)
            val centroid = event.calculateCentroid()
            val zoomFocused = zoomedOffset(Offset(offsetX.floatValue, offsetY.floatValue), previousScale, newScale, centroid, size)
            val moved = zoomFocused + pan
            scale.floatValue = newScale
            // Bounding reads the scale just stored, so the limits match the new zoom.
            val bounded = boundOffset(moved, scale.floatValue, size)
            offsetX.floatValue = bounded.x
            offsetY.floatValue = bounded.y
            event.changes.forEach { it.consume() }
        } else if (scale.floatValue > 1f) {
            // Pan at zoom with a single finger; only consume when the image actually moved.
            val bounded = boundOffset(Offset(offsetX.floatValue + pan.x, offsetY.floatValue + pan.y), scale.floatValue, size)
            offsetX.floatValue = bounded.x
            offsetY.floatValue = bounded.y
            // A still finger's events stay unconsumed for other handlers.
            if (pan != Offset.Zero) event.changes.forEach { it.consume() }
        }
    }
}
