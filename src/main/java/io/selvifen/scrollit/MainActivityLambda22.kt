/*
 * Packs the view model and five states into a no-argument function object.
 */
package io.selvifen.scrollit

import androidx.compose.runtime.MutableState

class MainActivityLambda22(
    val model: FeedViewModel,
    val state1: MutableState<Screen>,
    val state2: MutableState<Boolean>,
    val state3: MutableState<Screen>,
    val state4: MutableState<Screen>,
    val state5: MutableState<Screen>
) : () -> Unit {
  /**
   * Every call passes the same captured instances to lambda22.
   */
  public override fun invoke() = lambda22(model, state1, state2, state3, state4, state5)
}
