/*
 * Gives back the Boolean result of viewModel.checkAccount() as a function value.
 */
package io.selvifen.scrollit

internal class AppRootCheckAccount(
    private val viewModel: FeedViewModel
) : () -> Boolean {
  public override fun invoke(): Boolean = viewModel.checkAccount()
}
