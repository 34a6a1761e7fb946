/*
 * Hosts the Compose UI and the system actions it calls back into. It collects the view model's
 * state and shows a flat dark frame until settings load. After that it wraps ScrollitApp in the
 * theme and in composition locals built from those settings: the video holder, translator, votes,
 * storage gate and haptics. Links the activity is opened with are written to sharedLink by both
 * onCreate and onNewIntent, and the UI reads them from there. Saves pass through storageGate,
 * which may hold a save in pendingSave until the permission result comes back.
 */
package io.selvifen.scrollit

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.Coil
import coil.ImageLoader
import io.selvifen.scrollit.data.AppPalette
import io.selvifen.scrollit.data.BrowserProfile
import io.selvifen.scrollit.data.Defaults
import io.selvifen.scrollit.data.DeviceTranslator
import io.selvifen.scrollit.data.ErrorLog
import io.selvifen.scrollit.data.IconColor
import io.selvifen.scrollit.data.LauncherIcon
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.ReaderJar
import io.selvifen.scrollit.data.Timeline
import io.selvifen.scrollit.data.isYouTubeLink
import io.selvifen.scrollit.data.redditPostPath
import io.selvifen.scrollit.data.redditSubredditOf
import io.selvifen.scrollit.ui.FeedScreen
import io.selvifen.scrollit.ui.LocalFullSizePictures
import io.selvifen.scrollit.ui.LocalHapticsEnabled
import io.selvifen.scrollit.ui.LocalKeepScreenOn
import io.selvifen.scrollit.ui.LocalStorageGate
import io.selvifen.scrollit.ui.LocalTranslation
import io.selvifen.scrollit.ui.LocalVideoHolder
import io.selvifen.scrollit.ui.LocalVotes
import io.selvifen.scrollit.ui.Motion
import io.selvifen.scrollit.ui.ScrollitApp
import io.selvifen.scrollit.ui.ScrollitTheme
import io.selvifen.scrollit.ui.SilentHapticFeedback
import io.selvifen.scrollit.ui.StorageGate
import io.selvifen.scrollit.ui.SubredditSheet
import io.selvifen.scrollit.ui.Translation
import io.selvifen.scrollit.ui.VideoHolder
import io.selvifen.scrollit.ui.VoteBook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes the view model to the activity's ViewModelStore, so it survives
     * configuration changes while the activity itself is recreated.
     */
    val viewModel: FeedViewModel by viewModels()

    /** The URL the activity was opened with, from a share or an App Link — null on a normal launch. */
    @JvmField
    val sharedLink = mutableStateOf<String?>(null)

    // A save waiting on the storage permission request; it runs once the permission is granted.
    private var pendingSave: (() -> Unit)? = null

    /**
     * The launcher is registered while the activity is being constructed;
     * registerForActivityResult must be called before the activity reaches STARTED.
     */
    private val storagePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val save = pendingSave
        // The pending save is read, then cleared before it runs, so each result consumes exactly
        // the save that was waiting and nothing is left to replay later.
        pendingSave = null
        // On denial the save is dropped and only the toast appears.
        if (granted) save?.invoke() else Toast.makeText(this, "Saving needs permission to write to your gallery.", Toast.LENGTH_SHORT).show()
    }

    /**
     * The permission check runs only below Android 10 (Q); on Q and above the save always runs at
     * once without asking.
     */
    @JvmField
    val storageGate = StorageGate { save ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            save()
        } else {
            // Only one save can wait; a second request made before the result arrives replaces the
            // first, which is then never run.
            pendingSave = save
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both bars get a fully transparent dark style, so content draws behind them and their
        // icons stay light.
        enableEdgeToEdge(SystemBarStyle.dark(0x00000000), SystemBarStyle.dark(0x00000000))
        super.onCreate(savedInstanceState)
        // The error log (and its crash handler), the on-screen flag and the offline pictures start
        // before the view model is first read.
        if (ErrorLog.get() == null) ErrorLog.install(applicationContext)
        AppForeground.watch()
        Coil.setImageLoader(ImageLoader.Builder(applicationContext).components { add(OfflineImages { ReadingStack.peek()?.store }) }.build())
        // Together with the two marks in the first LaunchedEffect, this records startup in
        // Timeline: activity creation, first composition, first frame.
        Timeline.mark("activity created")
        ReaderJar.sweepIfDirty(this)
        // A link the activity was launched with, if any.
        sharedLink.value = intent?.dataString
        setContent {
            LaunchedEffect(Unit) {
                Timeline.mark("first composition")
                // Suspends until the next frame, so the following mark comes after a frame has
                // been produced rather than at composition time.
                withFrameNanos {}
                Timeline.mark("first frame")
            }
            // Collection runs only while the lifecycle is at least STARTED, so state stops
            // updating in the background.
            val s by viewModel.state.collectAsStateWithLifecycle()
            // Keep the home-screen launcher icon matching the chosen color, re-applied off the main thread
            // whenever that color changes.
            val iconPalette = s.settings?.palette
            // 212 is the hue used when the stored custom hue is null or settings have not loaded
            // yet.
            val iconHue = s.settings?.customHue ?: Defaults.CUSTOM_HUE
            // Stays null until settings load; the effect below is keyed on this derived value, so
            // it restarts only when the value changes, not on every recomposition.
            val iconColor = iconPalette?.let { IconColor.of(it, iconHue) }
            LaunchedEffect(iconColor) {
                // Skipped while settings are null; the icon update runs on the IO dispatcher.
                if (iconPalette != null) withContext(Dispatchers.IO) { LauncherIcon.apply(applicationContext, iconPalette, iconHue) }
            }

            // Settings shows a live preview of the hue being dragged. It lives here, on the theme itself, so the
            // whole app follows it.
            val hueDrafting = remember { mutableStateOf<Float?>(null) }
            // Drop the preview once the stored hue has caught up with it.
            LaunchedEffect(iconPalette, iconHue, hueDrafting.value) {
                val drafted = hueDrafting.value
                // Example: dragging to 240 sets the draft to 240 while the stored hue is still
                // 212. Once the store holds palette CUSTOM with hue 240, the draft is cleared and
                // the theme reads the stored value. While the palette is not CUSTOM, the draft
                // stays.
                if (drafted != null && iconPalette == AppPalette.CUSTOM && drafted == iconHue) hueDrafting.value = null
            }

            val settings = s.settings
            if (settings == null) {
                // Before the store's initial read lands: a flat frame rather than a palette's colors.
                Box(
                    Modifier.fillMaxSize().background(Color(0xFF0A0B0D))
                )
                // Returns from the setContent lambda, so nothing below composes until settings are
                // non-null.
                return@setContent
            }
            // While a hue is previewed, the theme shows it as Custom.
            val themePalette = if (hueDrafting.value != null) AppPalette.CUSTOM else settings.palette
            // With a draft of 240 the theme gets CUSTOM and 240. Without a draft it gets the
            // stored palette and iconHue.
            ScrollitTheme(settings.font, themePalette, hueDrafting.value ?: iconHue, settings.textSize) {
                // One video holder shared by the whole tree, released when it leaves composition.
                val videoHolder = remember { VideoHolder() }
                // The holder is released only when this part of the tree leaves composition.
                DisposableEffect(videoHolder) { onDispose { videoHolder.release() } }
                // One on-device translator for the whole tree, closed when it leaves composition.
                val translator = remember { DeviceTranslator.create(applicationContext) }
                // The safe call handles a null translator, since create can return null.
                DisposableEffect(translator) { onDispose { translator?.close() } }
                // Rebuilt when either the translator or the translate mode changes.
                val translation = remember(translator, settings.translateMode) {
                    Translation(translator = translator, mode = settings.translateMode)
                }
                // Rebuilt only when the vote map changes.
                val votes by viewModel.votes.collectAsStateWithLifecycle()
                // Votes go through to viewModel.vote, which is expected to feed back into the
                // votes flow.
                val votesBook = remember(votes) { VoteBook(votes, onVote = viewModel::vote) }
                CompositionLocalProvider(
                    LocalVideoHolder provides videoHolder,
                    LocalVotes provides votesBook,
                    LocalStorageGate provides storageGate,
                    LocalHapticsEnabled provides settings.haptics,
                    LocalHapticFeedback provides if (settings.haptics) LocalHapticFeedback.current else SilentHapticFeedback,
                    LocalFullSizePictures provides settings.fullSizePictures,
                    LocalKeepScreenOn provides settings.keepScreenOnForVideo,
                    LocalTranslation provides translation,
                ) {
                    Surface(color = MaterialTheme.colorScheme.background) {
                        // Every system action is passed down as a reference to a method of this
                        // activity, so the UI never touches intents itself.
                        ScrollitApp(
                            viewModel = viewModel,
                            sharedLink = sharedLink,
                            onOpenLink = ::openLink,
                            onOpenExternally = ::openExternally,
                            onSharePost = ::sharePost,
                            onShareText = ::shareText,
                            onFocusMode = ::setFocusMode,
                            onPreviewHue = { hueDrafting.value = it },
                            onOpenDefaultAppSettings = ::openDefaultAppSettings,
                        )
                    }
                }
            }
        }
    }

    /** A new intent delivered to the running activity: a share or a tapped link while it's already open. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see this one, not the launch
        // intent.
        setIntent(intent)
        // An intent with no data sets sharedLink back to null.
        sharedLink.value = intent.dataString
    }

    fun setFocusMode(on: Boolean) {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // In focus mode the hidden bars can be swiped in for a moment and then hide again on
            // their own.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (on) hide(WindowInsetsCompat.Type.systemBars()) else show(WindowInsetsCompat.Type.systemBars())
        }
    }

    fun shareText(subject: String, body: String) {
        // A blank body returns early, so no chooser opens.
        if (body.isBlank()) return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        }
        // The subject also serves as the chooser's title.
        startActivity(Intent.createChooser(send, subject))
    }

    fun sharePost(post: Post) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, post.title)
            putExtra(Intent.EXTRA_TEXT, post.shareUrl)
        }
        // Unlike shareText, there is no blank check; the chooser opens even if shareUrl is empty.
        startActivity(Intent.createChooser(send, "Share post"))
    }

    /** Open a link in a Custom Tab, falling back to a plain browser, then a toast, if no browser exists. */
    fun openLink(url: String) {
        // A string that cannot be parsed into a Uri makes the call return silently.
        val uri = runCatching { url.toUri() }.getOrNull() ?: return
        try {
            // setShowTitle shows the page title in the tab's toolbar.
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, uri)
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, "No browser installed.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Open a link in whichever app handles it, falling back to [openLink]. */
    fun openExternally(url: String) {
        val uri = runCatching { url.toUri() }.getOrNull() ?: return
        try {
            // CATEGORY_BROWSABLE limits the match to activities that accept links from a browser.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: ActivityNotFoundException) {
            // openLink handles its own failures, ending in a toast, so this fallback cannot throw
            // ActivityNotFoundException again.
            openLink(url)
        }
    }

    /** Open the system's "Open by default" page for this app, or its App info page before Android 12. */
    fun openDefaultAppSettings() {
        // S is Android 12, the first level that has the "Open by default" page.
        val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS else Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The package: URI tells either settings page which app to show.
        val intent = Intent(action, "package:$packageName".toUri())
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // If neither settings page can be opened, only a toast is shown.
            Toast.makeText(this, "Couldn't open app settings.", Toast.LENGTH_SHORT).show()
        }
    }
}

/*
 * Builds the app's root screen: a feed layer underneath, one animated destination layer over it,
 * and the subreddit picker and snackbars on top. Navigation lives in a saveable `screen` value
 * plus "return to" values that tell back and done where to go. One link router decides whether a
 * URL opens as a post, in the YouTube app, in the in-app browser or outside. The feed is drawn in
 * its own layer so it can stay composed under screens that return to it. Once it is fully covered
 * it is kept measured but is neither placed nor exposed to accessibility.
 */

/** How far, as a share of its width, the feed slides left while it is covered. */
private const val FEED_COVERED_SHIFT = -0.25f

/** The feed underneath, one destination over it, and the subreddit picker and snackbars on top. */
@Composable
internal fun AppRoot(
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
    val feedState = model.state.collectAsStateWithLifecycle()
    val state by feedState
    val offline = model.offline.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    val errors = model.errors.collectAsStateWithLifecycle()
    val waiting by model.waiting.collectAsStateWithLifecycle()
    val commentsWaiting = model.commentsWaiting.collectAsStateWithLifecycle()
    val communitySearch by model.communitySearch.collectAsStateWithLifecycle()
    val opened = model.opened.collectAsStateWithLifecycle()
    val votes = model.votes.collectAsStateWithLifecycle()
    val accountSignedIn = model.accountSignedIn.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Set when the diagnostics were copied, so a snackbar can say so.
    val copiedState = remember { mutableStateOf(false) }
    var copied by copiedState
    // Where the diagnostics were saved; an empty string means saving failed.
    val savedToState = remember { mutableStateOf<String?>(null) }
    var savedTo by savedToState
    // Tied to this composition, so a diagnostics save still running when the root leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Each destination keeps its remembered state under its own key.
    val holder = rememberSaveableStateHolder()

    // Saved across configuration changes and process recreation, unlike `pickerOpen`, which starts
    // closed again after recreation.
    val screenState = rememberSaveable { mutableStateOf(Screen.FEED) }
    var screen by screenState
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
    val welcomeImport = rememberSaveable { mutableStateOf(false) }
    // Holds the URL for the browser screen; it is set before `screen` changes, so the browser
    // always composes with the link it was opened for.
    val browserUrl = rememberSaveable { mutableStateOf<String?>(null) }
    // Where back goes from the browser, a post and the welcome screen.
    val browserReturnToState = rememberSaveable { mutableStateOf(Screen.FEED) }
    var browserReturnTo by browserReturnToState
    val postReturnToState = rememberSaveable { mutableStateOf(Screen.FEED) }
    var postReturnTo by postReturnToState
    val welcomeReturnTo = rememberSaveable { mutableStateOf(Screen.FEED) }
    // Defaults used until the settings have been read.
    val inAppBrowser = settings?.inAppBrowser ?: true
    // These also decide where a shared link goes, which is why shared links wait for the settings.
    val redditLinksAsPosts = settings?.redditLinksAsPosts ?: true
    val youTubeLinksToApp = settings?.youTubeLinksToApp ?: true

    // Reddit posts open in the post reader, YouTube links in the app, other web
    // links in the in-app browser, and anything else outside (see routeLink).
    val openLink = AppRootLinkRouter(
        redditLinksAsPosts, model, youTubeLinksToApp, openExternal, inAppBrowser, onOpenLink,
        screenState, postReturnToState, browserUrl, browserReturnToState,
    )

    // The in-app browser is only worth offering when it can keep sign-ins (see BrowserProfile).
    val openInBrowser: (String) -> Unit = { url ->
        if (inAppBrowser && BrowserProfile.keepsSignIns) {
            // Same browser entry as in `openLink`, but without the post and YouTube checks, so a
            // post can still be viewed as a web page.
            browserUrl.value = url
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
            val sharedSubreddit = redditSubredditOf(sharedLink)
            // The logged link has its query and fragment cut off, and the log names which route a
            // post or subreddit link will take.
            Timeline.mark(
                "link from another app: ${sharedLink.substringBefore('?').substringBefore('#')} -> " +
                    when {
                        redditPostPath(sharedLink) != null -> "a post"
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

    // Back steps off the top screen to the one it was opened from (see stepBack).
    BackHandler(
        enabled = screen != Screen.FEED,
        onBack = AppRootBack(model, screenState, welcomeImport, browserReturnToState, postReturnToState, welcomeReturnTo),
    )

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
        transitionSpec = { AppRootFeedAlpha(this) },
        label = "feedAlpha",
    ) { covered -> if (covered) 0f else 1f }
    // At -0.25, a feed 800 px wide ends 200 px to the left while covered.
    val feedShift by feedTransition.animateFloat(
        transitionSpec = { AppRootFeedShift(this) },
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
                        onRead = AppRootOnPageReached(model),
                        onRefresh = AppRootRefresh(model),
                        onOpenSettings = { screen = Screen.SETTINGS },
                        onOpenPicker = { pickerOpen = true },
                        onSort = { model.setSort(it) },
                        onTimeRange = { model.setTimeRange(it) },
                        onLoadComments = { model.loadComments(it) },
                        onDeepenComments = { model.deepenComments(it) },
                        waiting = waiting,
                        commentsWaiting = commentsWaiting.value,
                        onToggleCollapse = { post, comment -> model.toggleCollapse(post, comment) },
                        onOpenLink = openLink,
                        onShare = onShare,
                        onSubreddit = { model.setSubreddit(it) },
                        onLoadMore = AppRootLoadMore(model),
                        onImmersiveChange = onImmersiveChange,
                        onLoadCommentsAll = { model.loadComments(it, true) },
                        onHideRead = { model.setHideRead(it) },
                        onTextSize = { model.setTextSize(it) },
                        onOpenInBrowser = openInBrowser,
                        feedCovered = feedCovered,
                        onCommentsSplit = AppRootSetCommentsSplit(model),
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
                    AppRootScreenContent(
                        target, welcomeImport, screenState, model, welcomeReturnTo, settings,
                        onCustomHuePreview, onOpenDefaultAppSettings, context, openLink,
                        browserReturnToState, onOpenLink, onShareText, postReturnToState,
                        openInBrowser, onShare, opened, clipboard, scope, votes, errors,
                        accountSignedIn, offline, browserUrl, feedState, commentsWaiting,
                        copiedState, savedToState,
                    )()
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

/**
 * The root's link router, run by [AppRootLinkRouter]: Reddit posts open in the post reader,
 * YouTube links in the app, other web links in the in-app browser, and anything else outside.
 */
internal fun routeLink(
    redditLinksAsPosts: Boolean,
    model: FeedViewModel,
    youTubeLinksToApp: Boolean,
    openExternal: (String) -> Unit,
    inAppBrowser: Boolean,
    onOpenLink: (String) -> Unit,
    screenState: MutableState<Screen>,
    postReturnToState: MutableState<Screen>,
    browserUrl: MutableState<String?>,
    browserReturnToState: MutableState<Screen>,
    url: String,
) {
    var screen by screenState
    var postReturnTo by postReturnToState
    var browserReturnTo by browserReturnToState
    if (redditLinksAsPosts && model.openPost(url)) {
        // The return target is recorded only when coming from another screen, so opening a
        // post from a post keeps the first origin and back never leads to the post screen
        // itself.
        if (screen != Screen.POST) postReturnTo = screen
        screen = Screen.POST
    } else if (youTubeLinksToApp && isYouTubeLink(url)) {
        // YouTube links go through `openExternal`, not `onOpenLink`, so the caller can send
        // them to the YouTube app.
        openExternal(url)
    } else if (inAppBrowser && (url.startsWith("https://") || url.startsWith("http://"))) {
        browserUrl.value = url
        if (screen != Screen.BROWSER) browserReturnTo = screen
        screen = Screen.BROWSER
    } else {
        // Also the fallback when `openPost` rejects a URL while Reddit links should open as
        // posts.
        onOpenLink(url)
    }
}

/** The root's back step, run by [AppRootBack]: off the top screen to the one it was opened from. */
internal fun stepBack(
    model: FeedViewModel,
    screenState: MutableState<Screen>,
    welcomeImportState: MutableState<Boolean>,
    browserReturnToState: MutableState<Screen>,
    postReturnToState: MutableState<Screen>,
    welcomeReturnToState: MutableState<Screen>,
) {
    var screen by screenState
    val welcomeImport by welcomeImportState
    val browserReturnTo by browserReturnToState
    val postReturnTo by postReturnToState
    val welcomeReturnTo by welcomeReturnToState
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
