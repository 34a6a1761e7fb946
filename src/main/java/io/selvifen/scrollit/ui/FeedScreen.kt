/*
 * The feed: one post a page in a horizontal pager, each page the post pane over the comments pane
 * (side by side on a wide screen) with the split handle between them, under the top controls. One
 * more page after the posts holds the loading, error, age-gate and end notes and asks for more.
 * A settled page is reported through onRead, which marks it read and loads more near the end. The
 * post list sheet and the theatre jump the pager; focus mode hides the controls and the system bars.
 * FeedScreen and its controls run through FeedScreenContent and FeedControlsContent, which
 * hold their arguments and compose them with the composer they are handed.
 */
package io.selvifen.scrollit.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.selvifen.scrollit.FeedState
import io.selvifen.scrollit.data.AppTextSize
import io.selvifen.scrollit.data.Comment
import io.selvifen.scrollit.data.Defaults
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.Sort
import io.selvifen.scrollit.data.TimeRange
import kotlinx.coroutines.launch

/** The feed of [state]'s posts with its controls; every action goes out through a callback. */
@Composable
fun FeedScreen(
    state: FeedState,
    onRead: (Int) -> Unit,
    onRefresh: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPicker: () -> Unit,
    onSort: (Sort) -> Unit,
    onTimeRange: (TimeRange) -> Unit,
    onLoadComments: (Post) -> Unit,
    onDeepenComments: (Post) -> Unit,
    waiting: String?,
    commentsWaiting: String?,
    onToggleCollapse: (Post, Comment) -> Unit,
    onOpenLink: (String) -> Unit,
    onShare: (Post) -> Unit,
    onSubreddit: (String) -> Unit,
    onLoadMore: () -> Unit,
    onImmersiveChange: (Boolean) -> Unit,
    onLoadCommentsAll: (Post) -> Unit,
    onHideRead: (Boolean) -> Unit,
    onTextSize: (AppTextSize) -> Unit,
    onOpenInBrowser: (String) -> Unit,
    feedCovered: Boolean,
    onCommentsSplit: (Float) -> Unit,
) = FeedScreenContent(
    state, onRead, onRefresh, onOpenSettings, onOpenPicker, onSort, onTimeRange, onLoadComments,
    onDeepenComments, waiting, commentsWaiting, onToggleCollapse, onOpenLink, onShare, onSubreddit,
    onLoadMore, onImmersiveChange, onLoadCommentsAll, onHideRead, onTextSize, onOpenInBrowser,
    feedCovered, onCommentsSplit,
)(currentComposer, 0)

/**
 * Composes [content] with [composer], as a restart scope does: a composable lambda runs as a
 * function of the composer and the change flags.
 */
@Suppress("UNCHECKED_CAST")
private fun composeIn(composer: Composer?, changed: Int?, content: @Composable () -> Unit) {
    (content as Any as (Composer?, Int) -> Unit)(composer, changed ?: 0)
}

/** The feed screen's body for the arguments that [screen] holds. */
internal fun composeFeedScreen(screen: FeedScreenContent, composer: Composer?, changed: Int?) =
    composeIn(composer, changed) { with(screen) {
        val settings = state.settings
        val posts = state.posts
        // One page per post and one after them for the notes at the end.
        val pagerState = rememberPagerState { posts.size + 1 }
        val scope = rememberCoroutineScope()
        var focus by rememberSaveable { mutableStateOf(false) }
        var listOpen by remember { mutableStateOf(false) }
        var theatreAt by remember { mutableStateOf<Int?>(null) }
        // The split follows a drag at once; the store gets it when the drag settles.
        var split by remember(settings?.commentsSplit) { mutableFloatStateOf(settings?.commentsSplit ?: Defaults.COMMENTS_SPLIT) }
        val dragAt = remember { mutableFloatStateOf(Float.NaN) }
        val haptics = rememberHaptics()
        val mediaFit = remember { MediaFit(PANE_PADDING) }

        // Each settled post page is reported, again when another post comes to stand on it; the
        // page after the posts is not a post.
        LaunchedEffect(pagerState, posts) {
            snapshotFlow { pagerState.settledPage.takeIf { it < posts.size } }.collect(FeedPageCollector(onRead))
        }
        // Another feed starts at its first post.
        LaunchedEffect(settings?.subreddit, settings?.sort, settings?.timeRange) { scrollFeedPageToStart(pagerState) }
        // The system bars hide only while the feed itself is in focus mode and on top.
        LaunchedEffect(focus, feedCovered) { onImmersiveChange(focus && !feedCovered) }
        val refresh = {
            onRefresh()
            scope.launch { scrollFeedPageToStart(pagerState) }
            Unit
        }

        Column(Modifier.fillMaxSize()) {
            if (!focus) {
                FeedControlsContent(
                    feedTitle(settings?.subreddit.orEmpty()),
                    settings?.sortEnum ?: Sort.HOT,
                    settings?.timeRangeEnum ?: TimeRange.DAY,
                    settings?.hideRead ?: false,
                    settings?.textSize ?: AppTextSize.DEFAULT,
                    onOpenPicker, onSort, onTimeRange, onHideRead, onTextSize,
                    { listOpen = true }, refresh, { focus = true }, onOpenSettings,
                )(currentComposer, 0)
            }
            Box(Modifier.weight(1f)) {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    // The end page's key changes with the count, so the pager stays on the page it
                    // showed when posts come in, rather than following the end page.
                    key = { posts.getOrNull(it)?.name ?: "end $it" },
                ) { page ->
                    val post = posts.getOrNull(page)
                    if (post == null) {
                        FeedEnd(state, waiting, page == pagerState.currentPage, refresh, onLoadMore, onOpenInBrowser)
                        return@HorizontalPager
                    }
                    val active = page == pagerState.currentPage && !feedCovered
                    val comments = state.comments[post.name]
                    // Comments load as their page comes up, unless they are loaded by hand.
                    LaunchedEffect(post.name, active) {
                        if (active && comments == null && settings?.manualComments != true) onLoadComments(post)
                    }
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        val wide = maxWidth > maxHeight
                        val total = (if (wide) constraints.maxWidth else constraints.maxHeight).toFloat()
                        val postPane = PostPaneContent(
                            post, settings?.blurNsfw ?: true, active, state.loading, refresh, onOpenLink,
                            onShare, onSubreddit, { theatreAt = page }, wide,
                        )
                        val commentsPane = CommentsPaneHost(
                            active, post, comments,
                            if (settings?.largeComments == true) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
                            { onToggleCollapse(post, it) }, onOpenLink, { onLoadCommentsAll(post) },
                            { onDeepenComments(post) }, { onLoadCommentsAll(post) }, commentsWaiting.orEmpty(),
                            settings?.showNextComment ?: true, settings?.hideAutoModerator ?: true,
                            settings?.manualComments ?: false, { onLoadComments(post) }, onOpenInBrowser,
                        )
                        val handle = SplitHandleContent(wide, { split }, total, { split = it }, onCommentsSplit, haptics, dragAt)
                        if (wide) {
                            Row(Modifier.fillMaxSize()) {
                                Box(Modifier.weight(split)) { FitMediaToPane(mediaFit) { PostPaneSlot { postPane(it) } } }
                                handle()
                                Box(Modifier.weight(1f - split)) { CommentsPaneSlot { commentsPane(it) } }
                            }
                        } else {
                            Column(Modifier.fillMaxSize()) {
                                Box(Modifier.weight(split)) { FitMediaToPane(mediaFit) { PostPaneSlot { postPane(it) } } }
                                handle()
                                Box(Modifier.weight(1f - split)) { CommentsPaneSlot { commentsPane(it) } }
                            }
                        }
                    }
                }
                if (focus) {
                    IconButton(
                        onClick = { focus = false },
                        modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding(),
                        content = FeedScreenIcons.leaveFocus,
                    )
                }
            }
        }

        if (listOpen) {
            PostListSheet(
                posts = posts,
                currentIndex = pagerState.currentPage,
                onPick = { index ->
                    listOpen = false
                    scope.launch { scrollFeedToPage(pagerState, index) }
                },
                onDismiss = { listOpen = false },
            )
        }
        theatreAt?.let { start ->
            Theatre(
                posts = posts,
                initialIndex = start,
                blurNsfw = settings?.blurNsfw ?: true,
                autoPlay = settings?.autoplayTheatre ?: true,
                // The feed follows the theatre, so closing it lands on the post last seen there.
                onIndexChange = { index -> scope.launch { scrollFeedToIndex(pagerState, index) } },
                onOpenLink = onOpenLink,
                onDismiss = { theatreAt = null },
            )
        }
    } }

/** The top controls for the arguments that [controls] holds. */
internal fun composeFeedControls(controls: FeedControlsContent, composer: Composer?, changed: Int?) =
    composeIn(composer, changed) { with(controls) {
        var sortOpen by remember { mutableStateOf(false) }
        var moreOpen by remember { mutableStateOf(false) }
        Row(Modifier.fillMaxWidth().statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onOpenPicker, modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth())
            }
            Box {
                IconButton(onClick = { sortOpen = true }) { Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "Sort: ${sort.label}") }
                DropdownMenu(expanded = sortOpen, onDismissRequest = { sortOpen = false }) {
                    Sort.entries.forEach {
                        DropdownMenuItem(
                            text = { Text(it.label) },
                            onClick = { onSort(it); if (!it.usesTimeRange) sortOpen = false },
                            trailingIcon = { FeedTopBarCheckIcon(it == sort) },
                        )
                    }
                    // Top and controversial also take a time range.
                    if (sort.usesTimeRange) {
                        HorizontalDivider()
                        TimeRange.entries.forEach {
                            DropdownMenuItem(
                                text = { Text(it.label) },
                                onClick = { onTimeRange(it); sortOpen = false },
                                trailingIcon = { FeedTopBarCheckIcon(it == timeRange) },
                            )
                        }
                    }
                }
            }
            IconButton(onClick = onOpenList) { Icon(Icons.AutoMirrored.Filled.ViewList, contentDescription = "Post list") }
            IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "Refresh") }
            Box {
                IconButton(onClick = { moreOpen = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "More") }
                DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                    DropdownMenuItem(
                        text = { Text("Hide read posts") },
                        onClick = { onHideRead(!hideRead) },
                        trailingIcon = { FeedTopBarCheckIcon(hideRead) },
                    )
                    Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { onTextSize(textSize.smaller()) }, content = smallerTextIcon)
                        Text(textSize.label, Modifier.weight(1f), textAlign = TextAlign.Center)
                        IconButton(onClick = { onTextSize(textSize.larger()) }) { Icon(Icons.Filled.Add, contentDescription = "Larger text") }
                    }
                    DropdownMenuItem(
                        text = { Text("Focus mode") },
                        onClick = { moreOpen = false; onFocus() },
                        leadingIcon = { Icon(Icons.Filled.Fullscreen, contentDescription = null) },
                    )
                    DropdownMenuItem(
                        text = { Text("Settings") },
                        onClick = { moreOpen = false; onSettings() },
                        leadingIcon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                    )
                }
            }
        }
    } }

/** The page after the posts: loading, the error or age gate, the end, or a wait for more. */
@Composable
private fun FeedEnd(
    state: FeedState,
    waiting: String?,
    current: Boolean,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenInBrowser: (String) -> Unit,
) {
    val more = state.error == null && !state.endReached && !state.exhausted
    // Reaching this page asks for the next one.
    LaunchedEffect(current, more, state.posts.size) {
        if (current && more && !state.loading && !state.loadingMore && state.posts.isNotEmpty()) onLoadMore()
    }
    if (state.loading && state.posts.isEmpty()) return PostSkeleton(Modifier.statusBarsPadding())
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val ageGateUrl = state.ageGateUrl
        when {
            state.error != null -> {
                Text(state.error, textAlign = TextAlign.Center)
                // An age-gated feed opens in the browser, to sign in there.
                if (ageGateUrl != null) Button(onClick = { onOpenInBrowser(ageGateUrl) }) { Text("Open in browser") }
                OutlinedButton(onClick = onRefresh) { Text("Try again") }
            }
            state.endReached -> {
                Text("That's the end of this feed.", textAlign = TextAlign.Center)
                Button(onClick = onRefresh) { Text("Refresh") }
            }
            state.exhausted -> {
                Text("Nothing new in the last pages.", textAlign = TextAlign.Center)
                Button(onClick = onLoadMore) { Text("Load more") }
            }
            else -> CircularProgressIndicator()
        }
        if (waiting != null) Text(waiting, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
}

/** The feed's name in its title: the front page, the pinned set, or one subreddit. */
private fun feedTitle(subreddit: String) = when {
    subreddit.isEmpty() -> "Front page"
    '+' in subreddit -> "My subreddits"
    else -> "r/$subreddit"
}

/** Padding around the post pane's content, left out of the pictures' height. */
private val PANE_PADDING = 16.dp

/** Measures the pane for [fit] and hands it to the pane's pictures through [LocalMediaFit]. */
@Composable
private fun FitMediaToPane(fit: MediaFit, content: @Composable BoxScope.() -> Unit) = BoxWithConstraints(Modifier.fillMaxSize()) {
    val height = constraints.maxHeight
    SideEffect { fit.paneHeight = height }
    CompositionLocalProvider(LocalMediaFit provides fit) { FitMediaToPaneContent(content, this)() }
}
