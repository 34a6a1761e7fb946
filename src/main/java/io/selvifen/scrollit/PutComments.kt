/*
 * Callback that passes a key and its comments state to the model's putComments.
 */
package io.selvifen.scrollit

internal class PutComments(
    private val model: FeedViewModel,
) : (String, CommentsState) -> Unit {

    override fun invoke(key: String, comments: CommentsState) {
        model.putComments(key, comments)
    }
}
