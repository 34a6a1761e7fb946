/*
 * Shows the loaded feed as a list in a modal bottom sheet and lets the user jump to any post in
 * it. PostListSheet draws a header with the post count and the current position, then a lazy list
 * that builds each entry with PostRow. PostRow compares each row's list index with currentIndex to
 * choose the selected and faded looks. Thumbnail shows the post's image, or an icon from kindIcon
 * when there is none. Taps send the row's index to onPick, and the caller handles closing through
 * onDismiss.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import io.selvifen.scrollit.data.Media
import io.selvifen.scrollit.data.Post

/** Bottom-sheet list of the loaded feed; tap a row to jump to that post. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostListSheet(
    posts: List<Post>,
    currentIndex: Int,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val listState = rememberLazyListState()

    // Scroll so the post before the current one stays visible above it.
    LaunchedEffect(currentIndex) {
        // The effect is keyed on currentIndex, so it runs again if the index changes while the
        // sheet is open. For example, currentIndex 5 jumps to item 4 with no animation. Index 0
        // skips scrolling, so the list stays at its top.
        if (currentIndex > 0) listState.scrollToItem((currentIndex - 1).coerceAtLeast(0))
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With exactly 1 post this reads "1 post loaded", and with 0 or several posts it
                // uses the plural.
                Text(
                    "${posts.size} ${if (posts.size == 1) "post" else "posts"} loaded",
                    style = MaterialTheme.typography.titleMedium
                )
                // The weighted spacer pushes the position label to the right edge of the header.
                Spacer(Modifier.weight(1f))
                // The zero-based index is shown one-based, so currentIndex 4 in a 10-post list
                // reads "5 of 10".
                Text(
                    "${currentIndex + 1} of ${posts.size}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // weight with fill = false lets a short list take only its own height, while a long
            // list is capped at the space left under the header and scrolls.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 6.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The key is post.name, so names must be unique within posts, or LazyColumn throws
                // on the duplicate key. onPick gets the list position i, not the name.
                itemsIndexed(posts, key = { _, p -> p.name }) { i, post ->
                    PostRow(
                        post = post,
                        selected = i == currentIndex,
                        isPast = i < currentIndex,
                        onClick = { onPick(i) }
                    )
                }
            }
        }
    }
}

@Composable
private fun PostRow(post: Post, selected: Boolean, isPast: Boolean, onClick: () -> Unit) {
    val rowShape = MaterialTheme.shapes.small
    // With IntrinsicSize.Min height, the edge bar's fillMaxHeight matches the tallest child
    // instead of stretching without limit. Clipping comes before background and clickable, so both
    // the highlight and the ripple follow the rounded shape.
    val base = Modifier.fillMaxWidth()
        .height(IntrinsicSize.Min)
        .clip(rowShape)
        .background(if (selected) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
        .clickable(onClick = onClick)
    // Rows before the current post are faded to 55% alpha. ModulateAlpha applies that alpha to
    // each draw call instead of drawing the row to an offscreen layer first.
    val modifier = if (isPast) {
        base.graphicsLayer { alpha = 0.55f; compositingStrategy = CompositingStrategy.ModulateAlpha }
    } else base

    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Accent edge bar for the selected row.
        Box(
            Modifier.width(3.dp).fillMaxHeight().padding(vertical = 8.dp).background(
                if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
                RoundedCornerShape(2.dp)
            )
        )
        // The thumbnail has no end padding because the text column adds 12dp on its start side.
        Thumbnail(post, Modifier.padding(start = 9.dp, top = 8.dp, bottom = 8.dp))
        // weight(1f) gives the text whatever width is left after the 3dp bar and the 48dp
        // thumbnail, so long titles ellipsize instead of pushing other items.
        Column(Modifier.weight(1f).padding(start = 12.dp, top = 8.dp, end = 10.dp, bottom = 8.dp)) {
            Text(
                post.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium
            )
            // When the score is hidden, a dash replaces the number.
            val score = if (post.scoreHidden) "—" else compactCount(post.score)
            // The three parts are joined with " · ". The singular check uses the raw numComments,
            // so only a count of exactly 1 reads "comment", whatever compactCount returns.
            Text(
                listOf(
                    "r/${post.subreddit}",
                    score,
                    "${compactCount(post.numComments)} ${if (post.numComments == 1) "comment" else "comments"}"
                ).joinToString(" · "),
                modifier = Modifier.padding(top = 3.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun Thumbnail(post: Post, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(8.dp)
    // The 48dp rounded box has a surfaceVariant fill, which shows behind the fallback icon and
    // while an image is loading.
    Box(
        modifier
            .size(48.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        val thumb = post.thumbnail
        // A non-null thumbnail is loaded by Coil and cropped to fill the square. Without one, the
        // icon is chosen from the media kind.
        if (thumb != null) {
            AsyncImage(
                model = thumb,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(48.dp)
            )
        } else {
            Icon(
                imageVector = kindIcon(post.media),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

/**
 * This when is an expression with no else branch, so it must cover every Media subtype plus null.
 * A new subtype will not compile until it gets a case here. Images and galleries share one icon,
 * and a post with no media gets the document icon.
 */
private fun kindIcon(media: Media?): ImageVector = when (media) {
    is Media.Image, is Media.Gallery -> Icons.Filled.Image
    is Media.Video -> Icons.Filled.PlayCircle
    is Media.Link -> Icons.Filled.Link
    null -> Icons.Filled.Description
}
