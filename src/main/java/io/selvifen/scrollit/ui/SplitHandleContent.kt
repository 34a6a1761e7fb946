/*
 * Drag state is shared through dragAt, a caller-owned float state where NaN means no drag is in
 * progress. Each drag step extends the last dragged value and reports it through onSplitChange. At
 * drag end, the final value goes to onSplitSettled once and dragAt is reset to NaN. A tap reports
 * its target through both callbacks in a row and never touches dragAt.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import io.selvifen.scrollit.data.MAX_SPLIT
import io.selvifen.scrollit.data.MIN_SPLIT
import io.selvifen.scrollit.data.POST_THIRD
import io.selvifen.scrollit.data.POST_TWO_THIRDS

/** Split divider: turns pointer deltas into a split fraction (clamped to
 *  0.2..0.85) relative to [totalPx], and toggles between 0.34 and 0.66 on tap. */
internal class SplitHandleContent(
    private val wide: Boolean,
    private val fraction: () -> Float,
    private val totalPx: Float,
    private val onSplitChange: (Float) -> Unit,
    private val onSplitSettled: (Float) -> Unit,
    private val haptics: Haptics,
    private val dragAt: MutableFloatState,
) {
    @Composable
    operator fun invoke() {
        val orientation = if (wide) Orientation.Horizontal else Orientation.Vertical
        // With fraction() at 0.5 and totalPx at 1000, a delta of 100 gives 0.6. A further delta of
        // 400 starts from 0.6 and reaches 1.0, which is clamped to 0.85. dragAt is read at call
        // time, so it is not a remember key.
        val onSplitDrag = remember(fraction, totalPx, onSplitChange) {
            { delta: Float ->
                // Accumulate from the last dragged position; seed from `fraction()` only
                // while `dragAt` is still NaN (reset at settle).
                val base = dragAt.floatValue.takeUnless { it.isNaN() } ?: fraction()
                val next = (base + delta / totalPx).coerceIn(MIN_SPLIT, MAX_SPLIT)
                dragAt.floatValue = next
                onSplitChange(next)
            }
        }
        val onSplitSettle = remember(fraction, onSplitSettled) {
            {
                // If settle arrives without any prior drag step, the current fraction() is
                // reported so onSplitSettled still receives a value.
                val last = dragAt.floatValue.takeUnless { it.isNaN() } ?: fraction()
                // Resetting to NaN makes the next gesture seed from fraction() again, picking up
                // changes made by a toggle or by the caller.
                dragAt.floatValue = Float.NaN
                onSplitSettled(last)
            }
        }
        val onSplitToggle = remember(fraction, haptics, onSplitChange, onSplitSettled) {
            {
                // 0.7 goes to 0.34, while exactly 0.5 or less goes to 0.66.
                val target = if (fraction() > 0.5f) POST_THIRD else POST_TWO_THIRDS
                haptics.tick()
                onSplitChange(target)
                onSplitSettled(target)
            }
        }
        SplitHandle(
            orientation = orientation,
            onDrag = onSplitDrag,
            onDragEnd = onSplitSettle,
            onToggle = onSplitToggle,
        )
    }
}
