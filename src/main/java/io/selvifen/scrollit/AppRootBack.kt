/*
 * Packs the view model and five states into a no-argument function object.
 */
package io.selvifen.scrollit

import androidx.compose.runtime.MutableState

class AppRootBack(
    val model: FeedViewModel,
    val screenState: MutableState<Screen>,
    val welcomeImportState: MutableState<Boolean>,
    val browserReturnToState: MutableState<Screen>,
    val postReturnToState: MutableState<Screen>,
    val welcomeReturnToState: MutableState<Screen>
) : () -> Unit {
  /**
   * Every call passes the same captured instances to stepBack.
   */
  public override fun invoke() = stepBack(model, screenState, welcomeImportState, browserReturnToState,
      postReturnToState, welcomeReturnToState)
}
