/*
 * A post opened on its own, from a link or from the feed: a top bar with back and "open in
 * browser", then while it loads a skeleton, if it fails the reason with a retry, and once read the
 * post pane and the comments pane with the split handle between them, laid out the way the feed
 * lays out a page. Media opens in the theatre over it.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.selvifen.scrollit.CommentsState
import io.selvifen.scrollit.OpenedPost
import io.selvifen.scrollit.data.Comment
import io.selvifen.scrollit.data.Post

/**
 * The [opened] post with its [comments]. [commentsSplit] is the post pane's share of the screen;
 * a settled drag of the split handle goes to [onCommentsSplitSettled] to be kept. Links in the post and
 * comments go to [onOpenRedditUrl] (the app's link router), "open in browser" to [onBrowse], and
 * a post that couldn't be read can be opened outside through [onOpenBrowserUrl].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OpenedPostScreen(
    opened: OpenedPost,
    comments: CommentsState?,
    blurNsfw: Boolean,
    largeComments: Boolean,
    commentsSplit: Float,
    onCommentsSplitSettled: (Float) -> Unit,
    onBack: () -> Unit,
    onOpenRedditUrl: (String) -> Unit,
    onOpenBrowserUrl: (String) -> Unit,
    onBrowse: (String) -> Unit,
    onShare: (Post) -> Unit,
    onOpenSubreddit: (String) -> Unit,
    onToggleComment: (Comment) -> Unit,
    onLoadComments: () -> Unit,
    onDeepenComments: () -> Unit,
    onReloadComments: () -> Unit,
    onRetryOpenPost: () -> Unit,
    commentsStatus: String?,
    showNextComment: Boolean,
    hideAutoModerator: Boolean,
    commentsManual: Boolean,
    onRefreshComments: () -> Unit,
    autoplayTheatre: Boolean,
) {
    val post = opened.post
    var theatreOpen by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(post?.let { "r/${it.subreddit}" } ?: "Post", maxLines = 1) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            },
            actions = {
                if (post != null) {
                    IconButton(onClick = { onBrowse("https://www.reddit.com" + post.permalink) }) {
                        Icon(Icons.Filled.Public, contentDescription = "Open in browser")
                    }
                }
            },
        )
        when {
            post != null -> {
                val haptics = rememberHaptics()
                val commentStyle = if (largeComments) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // Side by side when the screen is wider than tall, the post above otherwise.
                    val wide = maxWidth > maxHeight
                    val totalPx = with(LocalDensity.current) { (if (wide) maxWidth else maxHeight).toPx() }
                    var split by remember(commentsSplit) { mutableFloatStateOf(commentsSplit) }
                    val dragAt = remember { mutableFloatStateOf(Float.NaN) }
                    val postPane = PostPaneContent(
                        post, blurNsfw, true, comments?.loading == true, onRefreshComments, onOpenRedditUrl, onShare,
                        onOpenSubreddit, { theatreOpen = true }, wide,
                    )
                    val commentsPane = CommentsPaneHost(
                        true, post, comments, commentStyle, onToggleComment, onOpenRedditUrl, onLoadComments, onDeepenComments,
                        onReloadComments, commentsStatus.orEmpty(), showNextComment, hideAutoModerator, commentsManual,
                        onLoadComments, onBrowse,
                    )
                    val handle = SplitHandleContent(wide, { split }, totalPx, { split = it }, onCommentsSplitSettled, haptics, dragAt)
                    if (wide) {
                        Row(Modifier.fillMaxSize()) {
                            Box(Modifier.weight(split)) { PostPaneSlot { postPane(it) } }
                            handle()
                            Box(Modifier.weight(1f - split)) { CommentsPaneSlot { commentsPane(it) } }
                        }
                    } else {
                        Column(Modifier.fillMaxSize()) {
                            Box(Modifier.weight(split)) { PostPaneSlot { postPane(it) } }
                            handle()
                            Box(Modifier.weight(1f - split)) { CommentsPaneSlot { commentsPane(it) } }
                        }
                    }
                }
            }
            opened.loading -> PostSkeleton()
            else -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(opened.error ?: "That post could not be read.", textAlign = TextAlign.Center)
                Button(onClick = onRetryOpenPost) { Text("Try again") }
                if (opened.url.isNotBlank()) {
                    // Behind an age gate the app's browser can sign in; otherwise the page opens outside.
                    TextButton(onClick = { if (opened.ageGated) onBrowse(opened.url) else onOpenBrowserUrl(opened.url) }) {
                        Text("Open in browser")
                    }
                }
            }
        }
    }
    if (theatreOpen && post != null) {
        Theatre(
            posts = listOf(post),
            initialIndex = 0,
            blurNsfw = blurNsfw,
            autoPlay = autoplayTheatre,
            onIndexChange = {},
            onOpenLink = onOpenRedditUrl,
            onDismiss = { theatreOpen = false },
        )
    }
}
