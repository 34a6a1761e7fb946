/*
 * Hosts the comments pane for one post page as an object that callers build from current values
 * and then invoke with a Modifier. Nearly every argument passes straight through to CommentsPane.
 * Two things are added: a composition local that scopes image animation to this pane's subtree,
 * and a remembered lambda that turns the post's relative permalink into a full address. Loaded
 * comments and collapse state live in CommentsState and the caller's callbacks, not here.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import io.selvifen.scrollit.CommentsState
import io.selvifen.scrollit.data.Comment
import io.selvifen.scrollit.data.Post

/**
 * Comments pane for one post page. Provides [LocalAnimateImages] according to whether the page
 * is active, and wires the "open in browser" action to the post's permalink.
 */
internal class CommentsPaneHost(
    private val isActivePage: Boolean,
    private val post: Post,
    private val commentsState: CommentsState?,
    private val commentStyle: TextStyle,
    private val onToggleCollapse: (Comment) -> Unit,
    private val onOpenLink: (String) -> Unit,
    private val onRetryComments: () -> Unit,
    private val onLoadRest: () -> Unit,
    private val onReloadComments: () -> Unit,
    private val waiting: String,
    private val showNextComment: Boolean,
    private val hideAutoModerator: Boolean,
    private val manualComments: Boolean,
    private val onLoadComments: () -> Unit,
    private val onOpenInBrowser: (String) -> Unit,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // CommentsPane and everything it composes read isActivePage through LocalAnimateImages.
        // Code outside this block keeps whatever value an outer provider set.
        CompositionLocalProvider(LocalAnimateImages provides isActivePage) {
            // Keyed on post and onOpenInBrowser, so the same lambda instance survives
            // recompositions until either changes. The plain concatenation assumes permalink
            // begins with a slash, since no separator is inserted.
            val onPermalink = remember(post, onOpenInBrowser) {
                { onOpenInBrowser("https://www.reddit.com" + post.permalink) }
            }
            // Page activity goes both through the local above and as the explicit active flag.
            // onOpenInReddit receives the permalink wrapper rather than onOpenInBrowser itself.
            CommentsPane(
                post = post,
                state = commentsState,
                commentStyle = commentStyle,
                onToggleCollapse = onToggleCollapse,
                onOpenLink = onOpenLink,
                onRetryComments = onRetryComments,
                onLoadRest = onLoadRest,
                onReloadComments = onReloadComments,
                waitingMessage = waiting,
                active = isActivePage,
                showNextComment = showNextComment,
                hideAutoModerator = hideAutoModerator,
                manualComments = manualComments,
                onLoadComments = onLoadComments,
                onOpenInReddit = onPermalink,
                modifier = modifier,
            )
        }
    }
}
