/*
 * No-argument callback that tells the view model a read has started.
 */
package io.selvifen.scrollit

internal class ReadStarted(
    private val model: FeedViewModel,
) : () -> Unit {

    override fun invoke() {
        model.readStarted()
    }
}
