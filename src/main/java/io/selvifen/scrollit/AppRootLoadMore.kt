/*
 * Turns a no-argument callback into a call to viewModel.loadMore().
 */
package io.selvifen.scrollit

internal class AppRootLoadMore(
    private val viewModel: FeedViewModel
) : () -> Unit {
  public override fun invoke() {
    viewModel.loadMore()
  }
}
