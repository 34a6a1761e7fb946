/*
 * No-argument callback that tells the view model a read has ended.
 */
package io.selvifen.scrollit

internal class ReadEnded(
    private val model: FeedViewModel,
) : () -> Unit {

    override fun invoke() {
        model.readEnded()
    }
}
