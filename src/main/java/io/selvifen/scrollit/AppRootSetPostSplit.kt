/*
 * Passes each Float it receives straight to viewModel.setCommentsSplit.
 */
package io.selvifen.scrollit

internal class AppRootSetPostSplit(
    private val viewModel: FeedViewModel
) : (Float) -> Unit {
  public override fun invoke(it: Float) {
    viewModel.setCommentsSplit(it)
  }
}
