/*
 * Maps named gestures onto View.performHapticFeedback, with the enabled check in one place,
 * perform. rememberHaptics reads the composition's view and the LocalHapticsEnabled switch, so
 * providing false lower in the tree silences haptics for that subtree only.
 */
package io.selvifen.scrollit.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/**
 * Tactile responses for gestures, performed on [view]. When [enabled] is false,
 * every call is a no-op.
 */
class Haptics(private val view: View, private val enabled: Boolean = true) {

    /** A light tick as something moves under the finger. `CLOCK_TICK`. */
    fun tick() = perform(HapticFeedbackConstants.CLOCK_TICK)

    /** A confirming pulse. `CONFIRM` on API 30+, otherwise `KEYBOARD_TAP`. */
    fun confirm() {
        // CONFIRM exists only from API 30 (R), so older devices get KEYBOARD_TAP.
        val constant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.CONFIRM
        } else {
            HapticFeedbackConstants.KEYBOARD_TAP
        }
        perform(constant)
    }

    /** Feedback for a completed hold. `LONG_PRESS`. */
    fun hold() = perform(HapticFeedbackConstants.LONG_PRESS)

    /** Feedback on release. `KEYBOARD_TAP`. */
    fun release() = perform(HapticFeedbackConstants.KEYBOARD_TAP)

    /** A gesture that did what it set out to, such as a dismiss. The [confirm] pulse. */
    fun success() = confirm()

    /** A gesture that snaps back without acting. `VIRTUAL_KEY`. */
    fun click() = perform(HapticFeedbackConstants.VIRTUAL_KEY)

    private fun perform(constant: Int) {
        // When disabled, the view is never asked for feedback.
        if (!enabled) return
        view.performHapticFeedback(constant)
    }
}

/** The haptics on/off switch. Defaults to true when nothing provides a value. */
val LocalHapticsEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * A [Haptics] bound to the current composition's [View] and the [LocalHapticsEnabled]
 * switch, remembered so it's created once per view/flag. Call from any composable
 * with: `val haptics = rememberHaptics()`.
 */
@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    val enabled = LocalHapticsEnabled.current
    // Both values are fixed at construction, so the instance is rebuilt whenever either one
    // changes.
    return remember(view, enabled) { Haptics(view, enabled) }
}
