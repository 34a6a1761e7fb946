/*
 * The comments pane of one post: turns the comments state into the visible rows (collapsed
 * threads folded, AutoModerator left out when asked) and the list indexes of the top-level ones,
 * then lets CommentsPaneContent lay them out. Below are the list's items: the header, the load
 * prompt, the shimmer, the age gate, the error, the empty note, a comment row, a button row and
 * the "next comment" button.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.selvifen.scrollit.CommentsState
import io.selvifen.scrollit.data.Comment
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.Vote
import io.selvifen.scrollit.data.isAutoModerator

/** The widest the comments (and the post) are laid out on a wide screen. */
internal val MAX_CONTENT_WIDTH = 720.dp

/** Space on either side of a pane's content. */
internal val PANE_SIDE_PADDING = 14.dp

/**
 * The comments of [post] from [state] (null before any read has reported). With [manualComments]
 * nothing loads until the reader asks; [active] runs the shimmer only on the page in view.
 */
@Composable
internal fun CommentsPane(
    post: Post,
    state: CommentsState?,
    commentStyle: TextStyle,
    onToggleCollapse: (Comment) -> Unit,
    onOpenLink: (String) -> Unit,
    onRetryComments: () -> Unit,
    onLoadRest: () -> Unit,
    onReloadComments: () -> Unit,
    waitingMessage: String?,
    active: Boolean,
    showNextComment: Boolean,
    hideAutoModerator: Boolean,
    manualComments: Boolean,
    onLoadComments: () -> Unit,
    onOpenInReddit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val visible = remember(state?.comments, state?.collapsed, hideAutoModerator) {
        visibleComments(state?.comments.orEmpty(), state?.collapsed.orEmpty(), hideAutoModerator)
    }
    // The header is list item 0, so the row at i is item i + 1.
    val topLevel = remember(visible) { visible.indices.filter { visible[it].comment.depth == 0 }.map { it + 1 } }
    Box(modifier, contentAlignment = Alignment.TopCenter) {
        CommentsPaneContent(
            listState = listState,
            post = post,
            commentsState = state,
            topLevel = topLevel,
            visible = visible,
            bodyStyle = commentStyle,
            showNextComment = showNextComment,
            awaitingAsk = manualComments && state == null,
            animateShimmer = active,
            waiting = waitingMessage,
            commentsError = state?.error,
            onLoadComments = onLoadComments,
            onOpenInBrowser = onOpenInReddit,
            onReloadComments = onReloadComments,
            onRetryComments = onRetryComments,
            onToggleCollapse = onToggleCollapse,
            onOpenLink = onOpenLink,
            onLoadRest = onLoadRest,
            coroutineScope = scope,
        )
    }
}

/**
 * The rows to show from [comments] (a thread in reading order, replies after their parent and
 * deeper): a collapsed comment stays as one row counting the replies folded under it, and with
 * [hideAutoModerator] AutoModerator's comments go with their replies.
 */
internal fun visibleComments(comments: List<Comment>, collapsed: Set<String>, hideAutoModerator: Boolean): List<VisibleComment> {
    val rows = ArrayList<VisibleComment>()
    var i = 0
    while (i < comments.size) {
        val comment = comments[i]
        // The thread under a comment runs until the next comment at its depth or shallower.
        var end = i + 1
        while (end < comments.size && comments[end].depth > comment.depth) end++
        when {
            hideAutoModerator && isAutoModerator(comment.author) -> i = end
            comment.name in collapsed -> {
                rows += VisibleComment(comment, end - i - 1, true)
                i = end
            }
            else -> {
                rows += VisibleComment(comment, 0, false)
                i++
            }
        }
    }
    return rows
}

/** The count of comments above the list. */
@Composable
internal fun CommentsHeader(post: Post) {
    Text(
        "${compactCount(post.numComments)} ${if (post.numComments == 1) "comment" else "comments"}",
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** With comments on request: the button that loads them. */
@Composable
internal fun LoadCommentsPlaceholder(onLoad: () -> Unit) {
    PlaceholderItem("Load comments", onLoad)
}

/** Shimmering comment stand-ins, still when [animated] is off, with what the read is waiting on. */
@Composable
internal fun LoadingItem(animated: Boolean, waiting: String?) {
    val sweep = if (animated) rememberShimmerSweep() else StaticShimmerSweep
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(0.9f, 0.7f, 0.8f).forEach { line ->
            ShimmerBlock(sweep, Modifier.size(width = 90.dp, height = 10.dp), RoundedCornerShape(5.dp))
            ShimmerBlock(sweep, Modifier.fillMaxWidth(line).height(13.dp), RoundedCornerShape(6.dp))
        }
        if (!waiting.isNullOrBlank()) {
            Text(waiting, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Comments refused behind Reddit's age gate: the browser can sign in, then reload. */
@Composable
internal fun AgeGateItem(message: String, onOpenInBrowser: () -> Unit, onReload: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(message, style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onOpenInBrowser) { Text("Open in browser") }
            TextButton(onClick = onReload) { Text("Reload") }
        }
    }
}

/** A failed read, with a retry. */
@Composable
internal fun ErrorItem(message: String, onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(message, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
        TextButton(onClick = onRetry) { Text("Try again") }
    }
}

/** A thread with nothing to show. */
@Composable
internal fun EmptyCommentsItem() {
    Text("No comments yet.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A full-width button row saying [text]. */
@Composable
internal fun PlaceholderItem(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

/**
 * One comment, indented by its depth beside a line in its thread's colour. Tapping its header
 * collapses or expands it; a collapsed comment shows only the header and how many replies it hides.
 */
@Composable
internal fun CommentRow(vc: VisibleComment, bodyStyle: TextStyle, onToggle: () -> Unit, onLink: (String) -> Unit) {
    val comment = vc.comment
    val translated = rememberTranslated(listOf(comment.body))
    val vote = LocalVotes.current.on(comment.name)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = ThreadIndent * comment.depth)
            .height(IntrinsicSize.Min),
    ) {
        if (comment.depth > 0) {
            Box(Modifier.width(2.dp).fillMaxHeight().background(threadColor(comment.depth)))
            Spacer(Modifier.width(8.dp))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                Modifier.fillMaxWidth().clickable(onClickLabel = if (vc.collapsed) "Expand" else "Collapse", onClick = onToggle),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    comment.author,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = if (comment.isSubmitter) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                )
                comment.flair?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
                Text(
                    listOfNotNull(
                        if (comment.scoreHidden) "—" else compactCount(scoreWithVote(comment.score, vote)),
                        timeAgo(comment.createdUtc).ifEmpty { null },
                        if (comment.stickied) "pinned" else null,
                        if (vc.collapsed) "+${vc.hiddenReplies}" else null,
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (!vc.collapsed) {
                MarkdownText(translated.text(0), onLink, style = bodyStyle)
                comment.media.forEach { url ->
                    RemoteImage(
                        url,
                        null,
                        null,
                        Modifier.fillMaxWidth().heightIn(max = 240.dp).clickable { onLink(url) },
                        ContentScale.Fit,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { TranslateLine(translated) }
                    VoteArrow(comment.name, Vote.UP, size = 32.dp, glyph = 16.dp)
                    VoteArrow(comment.name, Vote.DOWN, size = 32.dp, glyph = 16.dp)
                }
            }
        }
    }
}

/** The round button that scrolls to the next top-level comment. */
@Composable
internal fun NextCommentButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    SmallFloatingActionButton(onClick = onClick, modifier = modifier) {
        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Next comment")
    }
}
