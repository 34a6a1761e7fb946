/*
 * Holds shared durations, easing curves and animation specs so that UI motion stays consistent,
 * and each tween helper pairs one duration with one curve.
 */
package io.selvifen.scrollit.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** One shared set of motion values for the UI. */
object Motion {
    /** Short duration, in milliseconds. */
    const val FAST = 160

    /** Medium duration, in milliseconds. */
    const val MEDIUM = 280

    /** Standard easing curve. */
    val Standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    /** Weighted harder toward the start of the motion (the M3 "emphasized" curve). */
    val Emphasized = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

    /** Slightly bouncy spring. */
    fun <T> springy(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.55f, stiffness = Spring.StiffnessMediumLow)

    /**
     * A 160 ms tween on the Standard curve, used for quick transitions.
     */
    fun <T> fast(): FiniteAnimationSpec<T> = tween(durationMillis = FAST, easing = Standard)

    /**
     * A 280 ms tween on the Emphasized curve, so longer moves start quickly and settle slowly.
     */
    fun <T> medium(): FiniteAnimationSpec<T> = tween(durationMillis = MEDIUM, easing = Emphasized)
}
