/*
 * Supplies the transition spec for the feed's fade.
 */
package io.selvifen.scrollit

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable

import io.selvifen.scrollit.ui.Motion

// Animation spec for the feed's alpha: always Motion.fast().
internal object AppRootFeedAlpha {
  /**
   * The segment is never read, so fading in and fading out share the same timing.
   */
  @Composable
  operator fun invoke(segment: Transition.Segment<Boolean>): FiniteAnimationSpec<Float> = Motion.fast()
}
