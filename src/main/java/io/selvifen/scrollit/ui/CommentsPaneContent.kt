/*
 * Renders a post's comments pane as a lazy list with a fixed header, exactly one body item or set
 * of rows chosen from the comments state, and an optional footer for partly loaded trees. The
 * caller owns all state and actions, and this code only reads flags and forwards clicks through
 * the callbacks. The list state is shared with a floating button that scrolls to the next
 * top-level comment in the supplied coroutine scope.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import io.selvifen.scrollit.CommentsState
import io.selvifen.scrollit.data.Comment
import io.selvifen.scrollit.data.Post

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scrolling comments pane - the state machine for fetching + rendering comments, as a `LazyColumn`
 * inside a `Box` so the "next comment" button can pin to the bottom-end corner.
 */
@Composable
internal fun BoxScope.CommentsPaneContent(
    listState: LazyListState,
    post: Post,
    commentsState: CommentsState?,
    topLevel: List<Int>,
    visible: List<VisibleComment>,
    bodyStyle: TextStyle,
    showNextComment: Boolean,
    awaitingAsk: Boolean,
    animateShimmer: Boolean,
    waiting: String?,
    commentsError: String?,
    onLoadComments: () -> Unit,
    onOpenInBrowser: () -> Unit,
    onReloadComments: () -> Unit,
    onRetryComments: () -> Unit,
    onToggleCollapse: (Comment) -> Unit,
    onOpenLink: (String) -> Unit,
    onLoadRest: () -> Unit,
    coroutineScope: CoroutineScope,
) {
    // Single-column comments layout with a header item. Content width is capped for wide
    // viewports.
    LazyColumn(
        state = listState,
        modifier =
            Modifier
                .fillMaxWidth()
                .widthIn(max = MAX_CONTENT_WIDTH),
        contentPadding = PaddingValues(start = PANE_SIDE_PADDING, top = 2.dp, end = PANE_SIDE_PADDING, bottom = 56.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header always sits at list index 0, so comment rows start at index 1 or later.
        item(key = "commentsHeader") {
            CommentsHeader(post = post)
        }

        when {
            // Branch order sets priority: the load prompt beats loading, an age gate beats a plain
            // error, and an error beats the empty message.
            awaitingAsk ->
                item(key = "loadComments") {
                    LoadCommentsPlaceholder(onLoad = onLoadComments)
                }
            // A null state with a positive comment count means no fetch has reported yet, so the
            // shimmer shows; with zero comments and no error it falls through to the empty item.
            commentsState?.loading == true || (commentsState == null && post.numComments > 0) ->
                item(key = "loading") { LoadingItem(animateShimmer, waiting) }
            // Age-gated errors offer the browser and a reload instead of a plain retry.
            commentsError != null && commentsState?.ageGated == true ->
                item(key = "gate") {
                    AgeGateItem(
                        message = commentsError,
                        onOpenInBrowser = onOpenInBrowser,
                        onReload = onReloadComments,
                    )
                }
            commentsError != null ->
                item(key = "error") { ErrorItem(commentsError, onRetryComments) }
            // Otherwise rows are keyed by comment name, which must be unique because LazyColumn
            // rejects duplicate keys.
            visible.isEmpty() ->
                item(key = "empty") { EmptyCommentsItem() }
            else ->
                items(visible, key = { it.comment.name }) { vc ->
                    CommentRow(vc, bodyStyle, onToggle = { onToggleCollapse(vc.comment) }, onLink = onOpenLink)
                }
        }

        // The footer needs at least one visible row, and growing takes precedence, so the
        // load-rest prompt never shows while more comments are arriving.
        if (commentsState?.growing == true && visible.isNotEmpty()) {
            item(key = "growing") { LoadingItem(animateShimmer, waiting) }
        } else if (commentsState != null && !commentsState.complete && visible.isNotEmpty()) {
            item(key = "loadRest") { PlaceholderItem("Load the rest of the comments (${commentsState.comments.size}/${post.numComments})", onLoadRest) }
        }
    }
    // Next-top-level-comment button, pinned bottom-end via the enclosing Box. Only shows
    // when there are ≥2 top-level comments — otherwise there's no next.
    if (showNextComment && topLevel.size > 1) {
        // Example: with topLevel [1, 5, 9] and first visible item 5, anchor is 5 and target is 9;
        // with only 8 items, lastIndex is 7, so target becomes 7.
        NextCommentButton(
            onClick = {
                // "Next" = the first top-level comment index past the item currently at the top
                // of the viewport; if there is none, it falls back to the last item.
                val anchor = listState.firstVisibleItemIndex.coerceAtLeast(1)
                val lastIndex = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
                val target = (topLevel.firstOrNull { it > anchor } ?: lastIndex).coerceAtMost(lastIndex)
                coroutineScope.launch { listState.animateScrollToItem(target) }
            },
            modifier =
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 14.dp, bottom = 14.dp),
        )
    }
}
