/*
 * Adapts an Int page index into a call to the view model's onPageReached.
 */
package io.selvifen.scrollit

internal class AppRootOnPageReached(
    private val viewModel: FeedViewModel
) : (Int) -> Unit {
  public override fun invoke(index: Int) {
    viewModel.onPageReached(index)
  }
}
