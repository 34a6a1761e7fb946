/*
 * Bundles the flags, view model, two callbacks and four states so that a single object can act as
 * a String callback.
 */
package io.selvifen.scrollit

import androidx.compose.runtime.MutableState

// Forwards the received string together with the captured values to lambda16.
class MainActivityLambda16(
    val flag0: Boolean,
    val model: FeedViewModel,
    val flag2: Boolean,
    val callback3: (String) -> Unit,
    val flag4: Boolean,
    val callback5: (String) -> Unit,
    val state6: MutableState<Screen>,
    val state7: MutableState<Screen>,
    val state8: MutableState<String?>,
    val state9: MutableState<Screen>
) : (String) -> Unit {
  /**
   * The captured values go in their declaration order, with the incoming string last.
   */
  public override fun invoke(p1: String) = lambda16(flag0, model, flag2, callback3, flag4,
      callback5, state6, state7, state8, state9, p1)
}
