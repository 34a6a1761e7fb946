/*
 * Forwards a post page's display settings and callbacks unchanged into PostPane whenever callers
 * invoke it with a Modifier.
 */
package io.selvifen.scrollit.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.selvifen.scrollit.data.Post

internal class PostPaneContent(
    private val post: Post,
    private val blurNsfw: Boolean,
    private val isActivePage: Boolean,
    private val refreshing: Boolean,
    private val onRefresh: () -> Unit,
    private val onOpenLink: (String) -> Unit,
    private val onShare: (Post) -> Unit,
    private val onSubredditClick: (String) -> Unit,
    private val onOpenTheatre: () -> Unit,
    private val wide: Boolean,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // isActivePage becomes PostPane's active flag, and the caller's modifier is applied to the
        // pane.
        PostPane(
            post = post,
            blurNsfw = blurNsfw,
            active = isActivePage,
            refreshing = refreshing,
            onRefresh = onRefresh,
            onOpenLink = onOpenLink,
            onShare = onShare,
            onSubredditClick = onSubredditClick,
            onOpenTheatre = onOpenTheatre,
            wide = wide,
            modifier = modifier,
        )
    }
}
