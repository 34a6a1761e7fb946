/*
 * Picks the shift animation's spec from the direction of the Boolean transition.
 */
package io.selvifen.scrollit

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable

import io.selvifen.scrollit.ui.Motion

// Animation spec for the feed's shift: fast when moving to the true state, medium when moving back.
internal object AppRootFeedShift {
  /**
   * Only targetState is checked, so both false-to-true and true-to-true segments get
   * Motion.fast().
   */
  @Composable
  operator fun invoke(segment: Transition.Segment<Boolean>): FiniteAnimationSpec<Float> =
      if (segment.targetState) Motion.fast() else Motion.medium()
}
