/*
 * Packs the view model and five states into a no-argument function object.
 */
package io.selvifen.scrollit

import androidx.compose.runtime.MutableState

class MainActivityLambda22(
    val model: FeedViewModel,
    val state1: MutableState<Any?>,
    val state2: MutableState<Any?>,
    val state3: MutableState<Any?>,
    val state4: MutableState<Any?>,
    val state5: MutableState<Any?>
) : () -> Any? {
  /**
   * Every call passes the same captured instances to lambda22.
   */
  public override fun invoke(): Any? = lambda22(model, state1, state2, state3, state4, state5)
}
