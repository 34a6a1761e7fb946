/*
 * Turns a no-argument callback into a call to viewModel.refresh().
 */
package io.selvifen.scrollit

internal class AppRootRefresh(
    private val viewModel: FeedViewModel
) : () -> Unit {
  public override fun invoke() {
    viewModel.refresh()
  }
}
