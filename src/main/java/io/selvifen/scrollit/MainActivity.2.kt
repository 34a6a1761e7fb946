/*
 * Builds the app's root screen: a feed layer underneath, one animated destination layer over it,
 * and the subreddit picker and snackbars on top. Navigation lives in a saveable `screen` value
 * plus "return to" values that tell back and done where to go. One link router decides whether a
 * URL opens as a post, in the YouTube app, in the in-app browser or outside. The feed is drawn in
 * its own layer so it can stay composed under screens that return to it. Once it is fully covered
 * it is kept measured but is neither placed nor exposed to accessibility.
 */
package io.selvifen.scrollit

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.selvifen.scrollit.data.BrowserProfile
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.Timeline
import io.selvifen.scrollit.data.isYouTubeLink
import io.selvifen.scrollit.data.redditPostPath
import io.selvifen.scrollit.data.redditSubredditOf
import io.selvifen.scrollit.ui.FeedScreen
import io.selvifen.scrollit.ui.Motion
import io.selvifen.scrollit.ui.SubredditSheet
import kotlinx.coroutines.launch

/** How far, as a share of its width, the feed slides left while it is covered. */
private const val FEED_COVERED_SHIFT = -0.25f

/** The feed underneath, one destination over it, and the subreddit picker and snackbars on top. */
@Composable
private fun AppRoot(
    model: FeedViewModel,
    onOpenLink: (String) -> Unit,
    openExternal: (String) -> Unit,
    onShare: (Post) -> Unit,
    onShareText: (String, String) -> Unit,
    onImmersiveChange: (Boolean) -> Unit,
    sharedLink: String? = null,
    onSharedLinkConsumed: () -> Unit = {},
    onOpenDefaultAppSettings: () -> Unit = {},
    onCustomHuePreview: (Float?) -> Unit = {},
) {
    // Every model flow is collected with lifecycle awareness, so collection pauses while the
    // activity is stopped and each new value recomposes the root.
    val state by model.state.collectAsStateWithLifecycle()
    val offline by model.offline.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    val errors by model.errors.collectAsStateWithLifecycle()
    val waiting by model.waiting.collectAsStateWithLifecycle()
    val commentsWaiting by model.commentsWaiting.collectAsStateWithLifecycle()
    val communitySearch by model.communitySearch.collectAsStateWithLifecycle()
    val opened by model.opened.collectAsStateWithLifecycle()
    val votes by model.votes.collectAsStateWithLifecycle()
    val accountSignedIn by model.accountSignedIn.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Set when the diagnostics were copied, so a snackbar can say so.
    var copied by remember { mutableStateOf(false) }
    // Where the diagnostics were saved; an empty string means saving failed.
    var savedTo by remember { mutableStateOf<String?>(null) }
    // Tied to this composition, so a diagnostics save still running when the root leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Each destination keeps its remembered state under its own key.
    val holder = rememberSaveableStateHolder()

    // Saved across configuration changes and process recreation, unlike `pickerOpen`, which starts
    // closed again after recreation.
    var screen by rememberSaveable { mutableStateOf(Screen.FEED) }
    var pickerOpen by remember { mutableStateOf(false) }
    // First launch gets the welcome screen: nothing pinned and the welcome not yet seen.
    val settings = state.settings
    // Only true once the settings have loaded, so the null state while they are being read never
    // counts as a first run.
    val firstRun = settings != null && !settings.welcomeSeen && settings.pinned.isEmpty()
    LaunchedEffect(firstRun) {
        // The switch happens only from the feed, so a screen restored after recreation is not
        // replaced by the welcome screen.
        if (firstRun && screen == Screen.FEED) screen = Screen.WELCOME
    }
    // Whether the import screen was opened from the welcome screen, so back returns there.
    var welcomeImport by rememberSaveable { mutableStateOf(false) }
    // Holds the URL for the browser screen; it is set before `screen` changes, so the browser
    // always composes with the link it was opened for.
    var browserUrl by rememberSaveable { mutableStateOf("") }
    // Where back goes from the browser, a post and the welcome screen.
    var browserReturnTo by rememberSaveable { mutableStateOf(Screen.FEED) }
    var postReturnTo by rememberSaveable { mutableStateOf(Screen.FEED) }
    var welcomeReturnTo by rememberSaveable { mutableStateOf(Screen.FEED) }
    // Defaults used until the settings have been read.
    val inAppBrowser = settings?.inAppBrowser ?: true
    // These also decide where a shared link goes, which is why shared links wait for the settings.
    val redditLinksAsPosts = settings?.redditLinksAsPosts ?: true
    val youTubeLinksToApp = settings?.youTubeLinksToApp ?: true

    // Reddit posts open in the post reader, YouTube links in the app, other web
    // links in the in-app browser, and anything else outside.
    val openLink: (String) -> Unit = { url ->
        if (redditLinksAsPosts && model.openPost(url)) {
            // The return target is recorded only when coming from another screen, so opening a
            // post from a post keeps the first origin and back never leads to the post screen
            // itself.
            if (screen != Screen.POST) postReturnTo = screen
            screen = Screen.POST
        } else if (youTubeLinksToApp && url.isYouTubeLink()) {
            // YouTube links go through `openExternal`, not `onOpenLink`, so the caller can send
            // them to the YouTube app.
            openExternal(url)
        } else if (inAppBrowser && (url.startsWith("https://") || url.startsWith("http://"))) {
            browserUrl = url
            if (screen != Screen.BROWSER) browserReturnTo = screen
            screen = Screen.BROWSER
        } else {
            // Also the fallback when `openPost` rejects a URL while Reddit links should open as
            // posts.
            onOpenLink(url)
        }
    }

    // The in-app browser is only worth offering when it can keep sign-ins (see BrowserProfile).
    val openInBrowser: (String) -> Unit = { url ->
        if (inAppBrowser && BrowserProfile.keepsSignIns) {
            // Same browser entry as in `openLink`, but without the post and YouTube checks, so a
            // post can still be viewed as a web page.
            browserUrl = url
            if (screen != Screen.BROWSER) browserReturnTo = screen
            screen = Screen.BROWSER
        } else {
            onOpenLink(url)
        }
    }

    // A link shared from another app waits until the settings are ready, since
    // they decide where it goes.
    val settingsReady = settings != null
    // Keyed on both values, so a link that arrives before the settings runs once more when they
    // become ready.
    LaunchedEffect(sharedLink, settingsReady) {
        if (sharedLink != null && settingsReady) {
            val sharedSubreddit = sharedLink.redditSubredditOf()
            // The logged link has its query and fragment cut off, and the log names which route a
            // post or subreddit link will take.
            Timeline.mark(
                "link from another app: ${sharedLink.substringBefore('?').substringBefore('#')} -> " +
                    when {
                        sharedLink.redditPostPath() != null -> "a post"
                        sharedSubreddit != null -> "r/$sharedSubreddit's feed"
                        else -> "not a post or subreddit link"
                    },
            )
            // Subreddit URLs go straight to the matching feed.
            if (redditLinksAsPosts && sharedSubreddit != null) {
                // Any open post is closed first, so its state is not left behind the subreddit's
                // feed.
                model.closePost()
                model.setSubreddit(sharedSubreddit)
                screen = Screen.FEED
            } else {
                openLink(sharedLink)
            }
            // Runs after routing on both branches, so the caller can drop the link and it is not
            // handled twice.
            onSharedLinkConsumed()
        }
    }

    // Back steps off the top screen to the one it was opened from.
    BackHandler(enabled = screen != Screen.FEED) {
        // Settings, and any screen not listed, go straight back to the feed.
        screen = when (screen) {
            Screen.DIAGNOSTICS -> Screen.SETTINGS
            Screen.IMPORT -> if (welcomeImport) Screen.WELCOME else Screen.SETTINGS
            Screen.SIGN_IN -> {
                // Back and the sign-in screen's own done button both call `signInClosed`, so the
                // model is told however the screen closes.
                model.signInClosed()
                Screen.SETTINGS
            }
            Screen.BROWSER -> browserReturnTo
            Screen.POST -> {
                model.closePost()
                postReturnTo
            }
            Screen.WELCOME -> {
                // Leaving with back counts as seeing the welcome, so the first-run check does not
                // open it again.
                model.markWelcomeSeen()
                welcomeReturnTo
            }
            else -> Screen.FEED
        }
    }

    // The account status is refreshed each time settings opens, not just once.
    LaunchedEffect(screen) { if (screen == Screen.SETTINGS) model.refreshAccount() }

    LaunchedEffect(message) {
        val text = message ?: return@LaunchedEffect
        // `showSnackbar` suspends until the snackbar goes away, so the message is consumed only
        // after it has been shown; a new message restarts this effect.
        snackbarHostState.showSnackbar(text)
        model.consumeMessage()
    }

    // Null means nothing to announce; it is reset to null afterwards, so saving to the same path
    // again still changes the key.
    LaunchedEffect(savedTo) {
        val path = savedTo ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(
            if (path.isEmpty()) "Couldn't save the diagnostics." else "Saved to $path",
        )
        savedTo = null
    }

    // Reset afterwards, or a second copy would never be announced.
    LaunchedEffect(copied) {
        if (copied) {
            snackbarHostState.showSnackbar("Diagnostics copied.")
            copied = false
        }
    }

    val feedCovered = screen != Screen.FEED
    val feedUnder = feedStaysUnder(screen, postReturnTo, browserReturnTo)
    // Both animations share one transition, so fading and sliding start and end together when the
    // feed is covered or uncovered.
    val feedTransition = updateTransition(feedCovered, label = "feedCover")
    val feedAlpha by feedTransition.animateFloat(
        transitionSpec = { Motion.medium() },
        label = "feedAlpha",
    ) { covered -> if (covered) 0f else 1f }
    // At -0.25, a feed 800 px wide ends 200 px to the left while covered.
    val feedShift by feedTransition.animateFloat(
        transitionSpec = { Motion.medium() },
        label = "feedShift",
    ) { covered -> if (covered) FEED_COVERED_SHIFT else 0f }
    // Fully covered, with no animation running.
    val settled = feedTransition.currentState && feedTransition.targetState

    Box(Modifier.fillMaxSize()) {
        // The feed stays mounted while something that returns to it is on top,
        // which keeps its scroll position and loaded comments; once covered it
        // is taken off stage.
        if (feedUnder || !settled) {
            Box(
                Modifier
                    .fillMaxSize()
                    .zIndex(if (feedCovered) 0f else 1f)
                    .graphicsLayer {
                        alpha = feedAlpha
                        translationX = size.width * feedShift
                    }
                    .offStage(settled),
            ) {
                // Under the holder, the feed's saveable state survives being removed from
                // composition and comes back when it is composed again.
                holder.SaveableStateProvider("FEED") {
                    FeedScreen(
                        state = state,
                        onRead = model::markRead,
                        onRefresh = model::refresh,
                        onOpenSettings = { screen = Screen.SETTINGS },
                        onOpenPicker = { pickerOpen = true },
                        onSort = { model.setSort(it) },
                        onTimeRange = { model.setTimeRange(it) },
                        onLoadComments = { model.loadComments(it) },
                        onDeepenComments = { model.deepenComments(it) },
                        waiting = waiting,
                        commentsWaiting = commentsWaiting,
                        onToggleCollapse = { post, comment -> model.toggleCollapse(post, comment) },
                        onOpenLink = openLink,
                        onShare = onShare,
                        onSubreddit = { model.setSubreddit(it) },
                        onLoadMore = model::loadMore,
                        onImmersiveChange = onImmersiveChange,
                        onOpenPost = model::openPost,
                        onLoadCommentsAll = { model.loadComments(it, true) },
                        onHideRead = { model.setHideRead(it) },
                        onTextSize = { model.setTextSize(it) },
                        onOpenInBrowser = openInBrowser,
                        feedCovered = feedCovered,
                    )
                }
            }
        }

        // Each change of `screen` runs one enter and exit pair, and the leaving screen stays
        // composed until its exit ends.
        AnimatedContent(
            targetState = screen,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                // Deeper screens come in from the right; going back slides the other way.
                val forward = targetState.ordinal > initialState.ordinal
                (slideInHorizontally(Motion.medium()) { if (forward) it / 3 else -it / 3 } +
                    fadeIn(Motion.fast())) togetherWith
                    (slideOutHorizontally(Motion.fast()) { if (forward) -it / 4 else it / 4 } +
                        fadeOut(Motion.fast()))
            },
            label = "screen",
        ) { target ->
            // The feed is drawn in its own layer above, so its slot here stays empty.
            if (target == Screen.FEED) {
                // A placeholder, so the destination layer can still animate out the screen being
                // left as the feed returns.
                Spacer(Modifier.fillMaxSize())
            } else {
                // Keys are enum names, so each destination keeps separate saved state; the feed's
                // key is used only in its own layer.
                holder.SaveableStateProvider(target.name) {
                    when (target) {
                        // `welcomeImport` set here is what makes the import screen's back and done
                        // return to the welcome screen.
                        Screen.WELCOME -> WelcomeScreen(
                            onImport = {
                                welcomeImport = true
                                screen = Screen.IMPORT
                            },
                            onDone = {
                                model.markWelcomeSeen()
                                screen = welcomeReturnTo
                            },
                        )
                        Screen.SETTINGS -> SettingsScreen(
                            settings = settings,
                            offline = offline,
                            accountSignedIn = accountSignedIn,
                            model = model,
                            onCustomHuePreview = onCustomHuePreview,
                            onOpenDefaultAppSettings = onOpenDefaultAppSettings,
                            onOpenLink = openLink,
                            onShowWelcome = {
                                welcomeReturnTo = Screen.SETTINGS
                                screen = Screen.WELCOME
                            },
                            onImport = {
                                welcomeImport = false
                                screen = Screen.IMPORT
                            },
                            onSignIn = { screen = Screen.SIGN_IN },
                            onDiagnostics = { screen = Screen.DIAGNOSTICS },
                            onBack = { screen = Screen.FEED },
                        )
                        // Done mirrors the back handler, so both exits of the import screen land
                        // in the same place.
                        Screen.IMPORT -> ImportScreen(
                            model = model,
                            onDone = { screen = if (welcomeImport) Screen.WELCOME else Screen.SETTINGS },
                        )
                        Screen.SIGN_IN -> SignInScreen(
                            model = model,
                            onDone = {
                                model.signInClosed()
                                screen = Screen.SETTINGS
                            },
                        )
                        // `copied` turns true, which the effect above answers with a snackbar and
                        // then resets.
                        Screen.DIAGNOSTICS -> DiagnosticsScreen(
                            errors = errors,
                            onCopy = { text ->
                                clipboard.setText(AnnotatedString(text))
                                copied = true
                            },
                            onSave = { text ->
                                scope.launch { savedTo = model.saveDiagnostics(context, text) }
                            },
                            onBack = { screen = Screen.SETTINGS },
                        )
                        Screen.BROWSER -> BrowserScreen(
                            url = browserUrl,
                            onOpenExternally = onOpenLink,
                            onShare = onShareText,
                            onBack = { screen = browserReturnTo },
                        )
                        // Reads the opened post from the model; back and the screen's own back
                        // both close it before returning.
                        Screen.POST -> PostScreen(
                            opened = opened,
                            feed = state,
                            votes = votes,
                            commentsWaiting = commentsWaiting,
                            onOpenLink = openLink,
                            onOpenInBrowser = openInBrowser,
                            onShare = onShare,
                            onBack = {
                                model.closePost()
                                screen = postReturnTo
                            },
                        )
                        else -> {}
                    }
                }
            }
        }

        if (pickerOpen) {
            // Recomputed only when the loaded posts, the pinned list or the search results change,
            // not on every recomposition.
            val known = remember(state.posts, settings?.pinned, communitySearch) { model.knownSubreddits() }
            // Choosing a subreddit closes the sheet and shows the feed, whatever screen was on
            // top.
            SubredditSheet(
                state = settings,
                onSelect = {
                    model.setSubreddit(it)
                    pickerOpen = false
                    screen = Screen.FEED
                },
                onTogglePinned = { model.togglePinned(it) },
                onDismiss = { pickerOpen = false },
                known = known,
                communities = communitySearch,
                onSearch = { model.searchCommunities(it) },
                onOpenLink = { link ->
                    pickerOpen = false
                    openLink(link)
                },
            )
        }

        // At z-index 2 the snackbars stay above the feed layer at 1 and over every destination.
        SnackbarHost(
            snackbarHostState,
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp)
                .zIndex(2f),
        ) { Snackbar(it) }
    }
}

/**
 * Whether the feed is still what lies beneath [screen] once the browser and
 * post screens are unwound to where they return to.
 */
private fun feedStaysUnder(screen: Screen, postReturnTo: Screen, browserReturnTo: Screen): Boolean {
    // Follows the browser and post return targets down towards the screen they return to; any
    // other screen on the way means the feed is not underneath.
    var at = screen
    // The walk is capped at three steps, so return targets that point at each other cannot loop
    // forever. For example, a browser returning to a post that returns to the feed gives true on
    // the third step.
    repeat(3) {
        at = when (at) {
            Screen.BROWSER -> browserReturnTo
            Screen.POST -> postReturnTo
            Screen.FEED -> return true
            else -> return false
        }
    }
    // Reached only when the third step still lands on a browser or a post. For example, a post
    // returning to a browser that returns to the post ends on the browser, so this gives false.
    return at == Screen.FEED
}

/** Keeps the content measured but unplaced, so it is neither drawn nor seen by accessibility. */
private fun Modifier.offStage(hidden: Boolean): Modifier =
    if (hidden) {
        // Clearing semantics hides the subtree from accessibility services, and the layout keeps
        // the measured size but places nothing, so nothing is drawn.
        clearAndSetSemantics { }.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            layout(placeable.width, placeable.height) {}
        }
    } else {
        // While visible, the chain is returned unchanged, so nothing is added.
        this
    }
