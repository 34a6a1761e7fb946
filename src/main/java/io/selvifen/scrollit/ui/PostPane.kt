/*
 * The post pane of one post: where and by whom, the title, the media, the text and the votes,
 * scrolling and pulled down to refresh. A single picture can be pinched to peek at it in place;
 * it eases back when tapped or when its page leaves view. Media taps open the theatre.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import io.selvifen.scrollit.data.Media
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.Vote
import io.selvifen.scrollit.data.youTubeIdOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * [post] in full. [active] is whether its page is the one in view (only that one plays video);
 * [wide] gives the media more height, the pane standing beside the comments rather than above.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PostPane(
    post: Post,
    blurNsfw: Boolean,
    active: Boolean,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onOpenLink: (String) -> Unit,
    onShare: (Post) -> Unit,
    onSubredditClick: (String) -> Unit,
    onOpenTheatre: () -> Unit,
    wide: Boolean,
    modifier: Modifier = Modifier,
) {
    // Index 0 is the title and index 1 the selftext. text(0) and text(1) below depend on that
    // order.
    val translated = rememberTranslated(listOf(post.title, post.selftext))
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // TopCenter centres the width-capped column when the pane is wider than MAX_CONTENT_WIDTH. The
    // indicator shows while refreshing is true.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier, contentAlignment = Alignment.TopCenter) {
        // widthIn comes before fillMaxSize, so the column fills the pane only up to the cap.
        // verticalScroll makes the whole post one scrolling column.
        Column(
            Modifier
                .widthIn(max = MAX_CONTENT_WIDTH)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = PANE_SIDE_PADDING, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "r/${post.subreddit}",
                    Modifier.clickable { onSubredditClick(post.subreddit) },
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                // listOfNotNull drops absent parts, and an empty time or blank flair becomes null
                // first, so no separator is doubled. For example, author x, time 3h, no flair and
                // over18 give "u/x · 3h · NSFW".
                Text(
                    listOfNotNull(
                        "u/${post.author}",
                        timeAgo(post.createdUtc).ifEmpty { null },
                        post.flair?.takeIf { it.isNotBlank() },
                        if (post.over18) "NSFW" else null,
                        if (post.spoiler) "spoiler" else null,
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.labelMedium,
                    color = muted,
                    maxLines = 1,
                )
            }
            // The title always renders, translated when a translation is shown.
            Text(translated.text(0), style = MaterialTheme.typography.titleLarge)
            // A post without media skips the media box entirely.
            post.media?.let { PostMedia(post, it, blurNsfw, active, wide, onOpenLink, onOpenTheatre) }
            // The blank test uses the original selftext, but the shown text comes from the
            // translation.
            if (post.selftext.isNotBlank()) MarkdownText(translated.text(1), onOpenLink)
            TranslateLine(translated)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The vote comes from LocalVotes by post.name, so the arrows and the score stay in
                // step with votes cast elsewhere for the same post.
                val vote = LocalVotes.current.on(post.name)
                VoteArrow(post.name, Vote.UP)
                // A hidden score shows a dash. Otherwise the score is post.score adjusted by the
                // vote through scoreWithVote, then compacted.
                Text(
                    if (post.scoreHidden) "—" else compactCount(scoreWithVote(post.score, vote)),
                    style = MaterialTheme.typography.labelLarge,
                )
                VoteArrow(post.name, Vote.DOWN)
                // The weighted spacer pushes the share button to the row's end.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { onShare(post) }) { Icon(Icons.Filled.Share, contentDescription = "Share") }
            }
        }
    }
}

/** The post's [media], by kind; NSFW media hides under a tap-to-reveal scrim when [blurNsfw]. */
@Composable
private fun PostMedia(
    post: Post,
    media: Media,
    blurNsfw: Boolean,
    active: Boolean,
    wide: Boolean,
    onOpenLink: (String) -> Unit,
    onOpenTheatre: () -> Unit,
) {
    // In the feed the pane's MediaFit caps pictures to what the pane can show.
    val density = LocalDensity.current
    // fit is null when there is no LocalMediaFit, when it does not cap pictures, or when its
    // height is Int.MAX_VALUE, which is treated as no limit.
    val fit = LocalMediaFit.current?.takeIf { it.capsPictures }?.maxHeight(density)?.takeIf { it != Int.MAX_VALUE }
    // A pixel cap becomes dp; for example, 1200 px at density 3 gives 400.dp. Without a cap, a
    // wide pane allows 640.dp and a stacked one 420.dp.
    val tallest = fit?.let { with(density) { it.toDp() } } ?: if (wide) 640.dp else 420.dp
    // The cap is a maximum only, so shorter media keeps its own height and is centred.
    Box(Modifier.fillMaxWidth().heightIn(max = tallest), contentAlignment = Alignment.Center) {
        when (media) {
            is Media.Image -> PeekImage(post, media, active, onOpenTheatre)
            is Media.Gallery -> GalleryPager(media.images, Modifier.fillMaxWidth().aspectRatio(1f), false, { onOpenTheatre() }) { }
            is Media.Video -> {
                // Only the page in view holds the player; the others show the poster.
                if (active) {
                    // Only the active page builds a player, and that player starts as soon as it
                    // is ready.
                    VideoPlayer(media, Modifier.fillMaxWidth(), playWhenReady = true)
                } else {
                    // An inactive video with no poster shows nothing but the full-screen button.
                    media.posterUrl?.let { RemoteImage(it, null, null, Modifier.fillMaxWidth(), ContentScale.Fit) }
                }
                // The button is placed after the video in the Box, so it draws on top whether the
                // player or the poster is shown.
                IconButton(onClick = onOpenTheatre, modifier = Modifier.align(Alignment.TopEnd)) {
                    Icon(Icons.Filled.Fullscreen, contentDescription = "Full screen", tint = Color.White)
                }
            }
            is Media.Link -> {
                // A non-null id draws the poster block; any other link gets the card.
                val youTubeId = youTubeIdOf(media.url)
                if (youTubeId != null) YouTubeBlock(media, youTubeId, active, onOpenLink, Modifier.fillMaxWidth())
                else LinkCard(media, onOpenLink)
            }
        }
        // The scrim follows the media in the Box and uses matchParentSize, so it covers the whole
        // capped media area and takes taps before the media does.
        if (blurNsfw && post.over18) {
            // The flag is keyed on post.name, so another post starts hidden again. It is
            // remembered rather than saved, so it also resets once the box leaves composition.
            var revealed by remember(post.name) { mutableStateOf(false) }
            if (!revealed) {
                Box(
                    Modifier
                        .matchParentSize()
                        .background(Color.Black.copy(alpha = 0.92f))
                        .clickable { revealed = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("NSFW — tap to reveal", style = MaterialTheme.typography.labelMedium, color = Color.White)
                }
            }
        }
    }
}

/**
 * A single picture at the width it is drawn (or full size when chosen). Two fingers peek at it in
 * place; a tap on a peeked picture eases it back, otherwise it opens the theatre.
 */
@Composable
private fun PeekImage(post: Post, image: Media.Image, active: Boolean, onOpenTheatre: () -> Unit) {
    // scale and offset are keyed on post.name, so a new post starts unpeeked at scale 1 with no
    // offset.
    val scale = remember(post.name) { mutableFloatStateOf(1f) }
    val offset = remember(post.name) { mutableStateOf(Offset.Zero) }
    // The Job is handed to pinchToPeek with the scope. It is not keyed, so it outlives a change of
    // post.
    val settling = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val fullSize = LocalFullSizePictures.current
    val density = LocalDensity.current
    // Each ease starts from the scale and offset in effect at the moment it runs, then animates
    // the same two states.
    val ease: suspend () -> Unit = { pinchToPeekAnimation(scale.floatValue, offset.value, scale, offset) }
    // A page that leaves view drops its peek.
    LaunchedEffect(active) { if (!active && scale.floatValue != 1f) ease() }
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The width is the drawn width in whole pixels, and sourceFor picks an address from it
        // unless full-size pictures are chosen.
        val widthPx = with(density) { maxWidth.roundToPx() }
        val url = if (fullSize) image.url else image.sourceFor(widthPx)
        // The fallback address is tried first, then the image's addresses from widest down. A
        // ratio is applied only when both sizes are positive; for example, 1200 by 800 gives 1.5.
        // While peeked, zIndex 1 draws the picture over its siblings.
        RemoteImage(
            url,
            listOfNotNull(image.fallbackUrl) + image.addressesWidestFirst,
            post.title,
            Modifier
                .fillMaxWidth()
                .then(if (image.width > 0 && image.height > 0) Modifier.aspectRatio(image.width.toFloat() / image.height) else Modifier)
                .zIndex(if (scale.floatValue > 1f) 1f else 0f)
                .onHold(onHold = rememberSavePicture(image.url, post.title))
                .pointerInput(Unit) { awaitEachGesture { pinchToPeek(settling, scope, scale, offset) } }
                .clickable { if (scale.floatValue > 1f) scope.launch { ease() } else onOpenTheatre() }
                .graphicsLayer {
                    // graphicsLayer changes only drawing, not layout, so a peek enlarges and
                    // shifts the picture without moving the title, text or votes around it.
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
            ContentScale.Fit,
        )
    }
}
