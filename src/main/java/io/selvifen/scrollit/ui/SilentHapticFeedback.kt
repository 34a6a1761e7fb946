/*
 * Satisfies Compose's HapticFeedback contract where a caller needs one, but no device vibration
 * should ever result.
 */
package io.selvifen.scrollit.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * No-op [HapticFeedback]: every haptic feedback request is ignored.
 */
object SilentHapticFeedback : HapticFeedback {
    override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) = Unit
}
