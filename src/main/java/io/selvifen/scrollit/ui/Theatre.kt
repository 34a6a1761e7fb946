/*
 * Shows a list of posts in a fullscreen dialog where the user pages sideways between posts and
 * drags down to close. Theatre owns the pager, the dismiss-drag offset, the caption toggle and the
 * flag for the video handed over from the feed, and passes them down to each page. Every page
 * passes through TheatrePage, which limits image animation to the active page, into
 * TheatreContent, which picks a layout by media type and can lay a tap-to-reveal scrim on top.
 * Paging is reported back through onIndexChange. EdgeToEdgeDialogWindow widens the dialog's window
 * so the media can draw under the system bars.
 */
package io.selvifen.scrollit.ui

import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import io.selvifen.scrollit.data.Media
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.youTubeIdOf
import kotlin.math.abs

/**
 * Fling speed in pixels per second, compared with the velocity from onDragStopped; only a downward
 * fling is positive, so only a downward fling can pass it.
 */
private const val DISMISS_VELOCITY = 2500f

/**
 * Downward drag distance that dismisses on release, converted to pixels per density (at density 3
 * it is 360px).
 */
private val DISMISS_DISTANCE = 120.dp

/**
 * Fullscreen media viewer. Swipe *horizontally* to move between posts (the neighbouring page is
 * preloaded); swipe *down* to dismiss. Dismisses via system back, the X, or a downward swipe.
 */
@Composable
fun Theatre(
    posts: List<Post>,
    initialIndex: Int,
    blurNsfw: Boolean,
    autoPlay: Boolean = true,
    onIndexChange: (Int) -> Unit,
    onOpenLink: (url: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Clamps the opening page into range: with 9 posts an initialIndex of 12 becomes 8, and an
    // empty list gives 0 rather than an inverted range.
    val start = initialIndex.coerceIn(0, (posts.size - 1).coerceAtLeast(0))
    // The page-count lambda reads posts.size when the pager asks, so the pager follows the list's
    // current length.
    val pagerState = rememberPagerState(initialPage = start) { posts.size }

    // Whether the caption overlay is shown; tapping the media toggles it.
    val overlaysVisible = remember { mutableStateOf(true) }

    // Handover from the inline feed player: true while the opening page shows the stream the feed
    // was already playing; the first page change ends it.
    val holder = LocalVideoHolder.current
    // Computed once on first composition with no keys, so later changes to posts or the holder's
    // state don't restart the handover.
    val handover = remember {
        val video = posts.getOrNull(start)?.media as? Media.Video
        mutableStateOf(video != null && holder.isPlaying(streamOf(video)))
    }

    // Report paging so the caller's feed can scroll to match.
    LaunchedEffect(pagerState) {
        // snapshotFlow emits the current page on first collection, so onIndexChange also receives
        // the opening page at once, then each new page once.
        // The first page change ends the handover. The callback runs inside the effect's
        // coroutine, on every settled page change, including the initial one.
        snapshotFlow { pagerState.currentPage }
            .collect(IndexCollector(start, onIndexChange, handover))
    }

    // dragY holds the live vertical offset in pixels: positive is downward, and an upward drag
    // goes negative.
    val haptics = rememberHaptics()
    val dragY = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    // Recomputed on each recomposition, so a density change is picked up at the next release
    // check.
    val dismissPx = with(density) { DISMISS_DISTANCE.toPx() }
    // Accumulates the vertical dismiss drag offset.
    val dragState =
        rememberDraggableState { deltaY -> dragY.floatValue += deltaY }
    val pageContent = PagerPageContent(posts, pagerState, autoPlay, start, blurNsfw, onOpenLink, handover, overlaysVisible)
    val captionContent = PagerCaptionContent(posts, pagerState)

    // Dialog's onDismissRequest covers the system back press; the X button and the drag release
    // call onDismiss directly.
    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false, // edge-to-edge media needs the full window
            ),
    ) {
        // The Dialog is a separate window; stretch it edge to edge (the caption/X keep the
        // bottom/top insets via padding).
        EdgeToEdgeDialogWindow()

        // Modifier order matters here: the first graphicsLayer fades the black backdrop and
        // everything inside it, while the second one, after draggable, slides only the content, so
        // the backdrop fades in place and the media moves with the finger.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Fade grows with drag distance in either direction, capped at 0.7: a
                        // 300px drag on a 2000px window gives alpha 0.85, and any drag of 1400px
                        // or more holds alpha at 0.3.
                        alpha =
                            1f - (abs(dragY.floatValue) / size.height.coerceAtLeast(1f))
                                .coerceIn(0f, 0.7f)
                    }
                    .background(Color.Black)
                    // Vertical dismiss drag only — a horizontal pager swipe is a different gesture
                    // (orientations are mutually exclusive) so the two never conflict.
                    .draggable(
                        state = dragState,
                        orientation = Orientation.Vertical,
                        onDragStopped = { velocity ->
                            // Dismiss on a strong fling or a long downward drag; otherwise snap
                            // the media back.
                            if (dragY.floatValue > dismissPx || velocity > DISMISS_VELOCITY) {
                                // Either test alone dismisses: a short drag with a fast downward
                                // fling, or a slow drag past the threshold.
                                haptics.success()
                                onDismiss()
                            } else {
                                haptics.click()
                                // The offset is reset in one step, so the content jumps back with
                                // no animation.
                                dragY.floatValue = 0f
                            }
                        },
                    )
                    .graphicsLayer { translationY = dragY.floatValue },
            contentAlignment = Alignment.TopStart,
        ) {
            // beyondViewportPageCount of 1 also composes the page on each side. Keying by post
            // name keeps per-page remembered state with its post if the list shifts; a missing
            // post falls back to its index as the key.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 1,
                key = { index -> posts.getOrNull(index)?.name ?: index.toString() },
            ) { page ->
                // Autoplay when set, and always for the stream handed over from the feed.
                with(pageContent) { invoke(page) }
            }

            // Caption for the current page — title, subreddit/author, "2 of 9". Toggled by
            // tapping the media.
            androidx.compose.animation.AnimatedVisibility(
                visible = overlaysVisible.value,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(Motion.fast()) +
                    slideInVertically(initialOffsetY = { it / 2 }),
                exit = fadeOut(Motion.fast()) +
                    slideOutVertically(targetOffsetY = { it / 2 }),
            ) {
                // Reading currentPage here recomposes the caption as pages change; the displayed
                // index is 1-based, so page 1 of 9 shows "2 of 9".
                with(captionContent) { invoke() }
            }

            // Placed after the pager in the Box, so it draws above the media and stays tappable;
            // statusBarsPadding keeps it below the status bar in the edge-to-edge window.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(12.dp),
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Close",
                    tint = Color.White,
                    modifier = Modifier.shadow(8.dp, CircleShape)
                )
            }
        }
    }
}

/**
 * One pager page. Only the visible page animates its GIFs — preloaded neighbours freeze on
 * frame 0, so a swipe doesn't run several decoders at once.
 */
@Composable
internal fun TheatrePage(
    post: Post,
    isCurrent: Boolean,
    showPlaying: Boolean,
    blurBackground: Boolean,
    onOpenLink: (url: String) -> Unit,
    onCaptionToggle: () -> Unit,
) {
    // Only the active page gets true here; neighbours composed by the pager get false.
    CompositionLocalProvider(LocalAnimateImages provides isCurrent) {
        TheatreContent(post, isCurrent, showPlaying, blurBackground, onOpenLink, onCaptionToggle)
    }
}

/**
 * One page's media at full-window scale. Images zoom/pan ([ZoomableImage]); embeds (video, link)
 * are centered — zooming/panning a player fights its own controls.
 */
@Composable
private fun TheatreContent(
    post: Post,
    isActive: Boolean,
    autoPlay: Boolean,
    blurred: Boolean,
    onOpenLink: (url: String) -> Unit,
    onTap: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when (val media = post.media) {
            // The theatre always shows fullscreen, so always take the widest variant; the smaller
            // ones back it up in case that widest fails to load.
            is Media.Image -> {
                // May be null, in which case fallbackUrl becomes the full-size address below.
                val widest = media.widestVariant
                // alternateUrls is the list of addresses widest first, minus media.url, so the
                // address passed as the first argument is not repeated among the alternates.
                ZoomableImage(
                    media.url,
                    fullUrl = widest ?: media.fallbackUrl,
                    onTap = onTap,
                    fallbackUrls =
                        buildList {
                            // fallbackUrl is only added as a backup when the widest variant
                            // exists; otherwise it is already used as fullUrl and would otherwise
                            // be listed twice.
                            if (widest != null) media.fallbackUrl?.let(::add)
                        },
                    alternateUrls =
                        media.addressesWidestFirst - media.url,
                )
            }

            is Media.Gallery -> GalleryPager(
                media.images,
                Modifier.fillMaxSize(),
                true,
                { _ -> onTap() },
            ) { }

            is Media.Video ->
                if (isActive) {
                    // Only the active page builds a player, so a preloaded neighbour never starts
                    // one. Leaving the page drops TheatreVideo from composition, so returning
                    // starts again from the autoPlay setting.
                    TheatreVideo(media, autoPlay = autoPlay)
                } else {
                    // Off-page placeholder: an empty black area that still toggles the caption on
                    // tap.
                    Box(Modifier.fillMaxSize().clickable(onClick = onTap))
                }

            is Media.Link -> {
                // A null id means the link is not recognised as a YouTube address, and the title
                // and link card layout is used instead.
                val youTubeId = youTubeIdOf(media.url)
                if (youTubeId != null) {
                    // isActive and autoPlay are passed through so the embed can tell whether it is
                    // the page in view.
                    YouTubeBlock(
                        media,
                        youTubeId,
                        isActive,
                        onOpenLink,
                        Modifier.fillMaxWidth(),
                        autoPlay
                    )
                } else {
                    // No embed: the post's title and a tappable link card.
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .clickable(onClick = onTap)
                                .padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The width cap keeps the title and card readable on wide screens, while
                        // the outer Box still fills the page for taps.
                        Column(
                            modifier = Modifier.widthIn(max = 560.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The title wraps freely here, unlike the caption, which cuts it at
                            // two lines.
                            Text(
                                post.title,
                                style = MaterialTheme.typography.titleLarge,
                                color = Color.White,
                            )
                            Spacer(Modifier.height(16.dp))
                            LinkCard(
                                media,
                                onOpenLink
                            )
                        }
                    }
                }
            }

            // A self-post: the post's title and body, scrollable, on black.
            null ->
                Box(modifier = Modifier.fillMaxSize().clickable(onClick = onTap), contentAlignment = Alignment.TopCenter) {
                    // fillMaxSize with verticalScroll gives long bodies their own scroll area. The
                    // large bottom padding lets the end of the text scroll up past the caption
                    // overlaid at the bottom.
                    Column(
                        modifier =
                            Modifier
                                .widthIn(max = 640.dp)
                                .fillMaxSize()
                                .statusBarsPadding()
                                .verticalScroll(rememberScrollState())
                                .padding(start = 24.dp, end = 24.dp, top = 56.dp, bottom = 120.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            post.title,
                            style = MaterialTheme.typography.headlineSmall,
                            color = Color.White,
                        )
                        Spacer(Modifier.height(16.dp))
                        // A blank body leaves only the title and spacer on the page.
                        if (post.selftext.isNotBlank()) {
                            MarkdownText(
                                post.selftext,
                                onOpenLink,
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    color =
                                        Color(
                                        0xFFE4E7EC
                                    )
                                ),
                            )
                        }
                    }
                }
        }

        // NSFW blur: a hard tap-to-reveal scrim over the whole page (the media is naturally
        // centered, so the centered label sits right over it). Reveals for this page only.
        if (blurred) {
            // Keyed by post name, so a reveal applies to one post only; once its page leaves
            // composition (beyond one page away), the scrim returns.
            var revealed by remember(post.name) { mutableStateOf(false) }
            if (!revealed) {
                // The scrim's clickable takes the tap, so a tap on an unrevealed page reveals it
                // rather than toggling the caption.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.92f))
                            .clickable { revealed = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "NSFW — tap to reveal",
                        style = MaterialTheme.typography.labelMedium,
                        color = Color.White
                    )
                }
            }
        }
    }
}

/**
 * A video in the fullscreen viewer: shows the poster + play button until tapped (or right away
 * with [autoPlay]), then swaps to the playing [VideoPlayer].
 */
@Composable
private fun TheatreVideo(video: Media.Video, autoPlay: Boolean) {
    // Reset when the video changes.
    var started by remember(video) { mutableStateOf(autoPlay) }
    // Once started, it stays started until the video changes or the composable leaves composition;
    // the poster does not come back.
    if (started) {
        VideoPlayer(video, Modifier.fillMaxSize(), true)
        // Returning early skips the poster branch, so only one of the two layouts is ever emitted.
        return
    }
    Box(
        modifier = Modifier.fillMaxSize().clickable { started = true },
        contentAlignment = Alignment.Center,
    ) {
        // With no poster, only the play icon shows on the black page.
        video.posterUrl?.let { RemoteImage(it, null, null, Modifier.fillMaxSize(), ContentScale.Fit) }
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = "Play video",
            modifier =
                Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(8.dp),
            tint = Color.White.copy(alpha = 0.85f),
        )
    }
}

/** Title + subreddit/author + position overlaid on the bottom of the theatre. */
@Composable
internal fun Caption(post: Post, index: Int, total: Int) {
    // The gradient runs from transparent to near black behind the text, and the 40dp top padding
    // gives it room to fade before the title. navigationBarsPadding keeps the text above the
    // navigation bar in the edge-to-edge window.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))
                    )
                )
                .navigationBarsPadding()
                .padding(start = 18.dp, end = 18.dp, top = 40.dp, bottom = 18.dp)
    ) {
        Text(
            post.title,
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        // index is already 1-based when it arrives from Theatre.
        Text(
            "r/${post.subreddit} · u/${post.author} · $index of $total",
            color = Color.White.copy(alpha = 0.75f),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Stretches the dialog window over the whole screen, drawing under the system bars and the
 * display cutout.
 */
@Composable
fun EdgeToEdgeDialogWindow() {
    // The window provider may be the current view or its parent, depending on where the dialog
    // content sits; if neither provides one, the function returns without changing anything.
    val view = LocalView.current
    val window = ((view as? DialogWindowProvider)
        ?: (view.parent as? DialogWindowProvider))?.window
        ?: return
    // SideEffect runs after every successful composition, so the layout and attributes are applied
    // again each time, not just once.
    SideEffect {
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // window.attributes is read, edited and assigned back below; changing this copy alone does
        // not reach the window.
        val attrs = window.attributes
        // setFitInsetsTypes exists only from API 30; on older versions the dialog's
        // decorFitsSystemWindows = false is the only inset setting.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            attrs.setFitInsetsTypes(0) // don't fit/consume the system bars
        }
        // Cutout modes exist from API 28; below that this step is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // Render under the display cutout on the short edges.
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Assigning the attributes back is what pushes the edited inset and cutout settings to the
        // window.
        window.attributes = attrs
    }
}
