/*
 * Draws the single app-root destination named by target, binding each screen's callbacks to the
 * view model and to navigation state shared with the caller. Navigation works by writing a new
 * value into screen. The matching return target is held in welcomeReturnTo, browserReturnTo or
 * postReturnTo, so each screen can return to wherever it was opened from. The welcomeImport flag
 * records whether the import screen was reached from the welcome screen or from settings, and that
 * choice controls where import leaves the user. Settings may be null, so every setting read here
 * falls back to a fixed default.
 */
package io.selvifen.scrollit

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import io.selvifen.scrollit.data.BrowserProfile
import io.selvifen.scrollit.data.Defaults
import io.selvifen.scrollit.data.DiagnosticsFile
import io.selvifen.scrollit.data.LoggedError
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.ReaderAccount
import io.selvifen.scrollit.data.Settings
import io.selvifen.scrollit.data.Vote
import io.selvifen.scrollit.ui.DiagnosticsScreen
import io.selvifen.scrollit.ui.ImportSubredditsScreen
import io.selvifen.scrollit.ui.InAppBrowserScreen
import io.selvifen.scrollit.ui.OpenedPostScreen
import io.selvifen.scrollit.ui.RedditSignInScreen
import io.selvifen.scrollit.ui.SettingsScreen
import io.selvifen.scrollit.ui.WelcomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One destination's content of the app root, picked by [target].
 */
internal class AppRootScreenContent(
    private val target: Screen,
    private val welcomeImport: MutableState<Boolean>,
    private val screen: MutableState<Screen>,
    private val viewModel: FeedViewModel,
    private val welcomeReturnTo: MutableState<Screen>,
    private val settings: Settings?,
    private val onCustomHuePreview: (Float) -> Unit,
    private val onOpenDefaultAppSettings: () -> Unit,
    private val context: Context,
    private val openLink: (String) -> Unit,
    private val browserReturnTo: MutableState<Screen>,
    private val onOpenLink: (String) -> Unit,
    private val onShareText: (String, String) -> Unit,
    private val postReturnTo: MutableState<Screen>,
    private val openInBrowser: (String) -> Unit,
    private val onShare: (Post) -> Unit,
    private val opened: State<OpenedPost?>,
    private val clipboard: ClipboardManager,
    private val scope: CoroutineScope,
    private val votes: State<Map<String, Vote>>,
    private val errors: State<List<LoggedError>>,
    private val accountSignedIn: State<Boolean>,
    private val offline: State<OfflineState>,
    private val browserUrl: MutableState<String?>,
    private val feedState: State<FeedState>,
    private val commentsWaiting: State<String?>,
    private val copied: MutableState<Boolean>,
    private val savedTo: MutableState<String?>,
) {

    /**
     * Reads the shared State values while composing, so it recomposes when they change. The
     * callbacks it builds read state again only when they run, so they act on the values current
     * at that moment.
     */
    @Composable
    operator fun invoke() {
        when (target) {
            Screen.FEED -> {
                // The feed draws nothing of its own here.
            }

            Screen.WELCOME -> {
                // Sets welcomeImport to true so that the import screen's Back returns to Welcome,
                // and so that a finished import ends onboarding instead of returning to Settings.
                val onWelcomeImport = {
                    welcomeImport.value = true
                    screen.value = Screen.IMPORT
                }
                // Marks the welcome screen as seen before leaving. It then goes to
                // welcomeReturnTo, which the settings branch sets to SETTINGS when the welcome
                // screen is reopened from there.
                val onWelcomeDone = {
                    viewModel.markWelcomeSeen()
                    screen.value = welcomeReturnTo.value
                }
                WelcomeScreen(onWelcomeImport, onWelcomeDone)
            }

            Screen.SETTINGS -> {
                // The SettingsScreen argument visitedCount is the number of entries in the votes
                // map. Reading .value here makes Settings recompose when that map changes.
                val visitedCount = votes.value.size
                val errorCount = errors.value.size
                val accountOffered = ReaderAccount.offered
                // This local shadows the field of the same name, so from here to the end of the
                // branch accountSignedIn is a plain Boolean rather than a State.
                val accountSignedIn = accountSignedIn.value
                // Two entry points here write their return state before switching screens.
                // onWelcomeReturnSettings points welcomeReturnTo at SETTINGS, so Welcome's Done
                // comes back here. onWelcomeImport clears welcomeImport, so the import screen
                // later returns to Settings.
                SettingsScreen(
                    settings = settings,
                    onBack = { screen.value = Screen.FEED },
                    onHideRead = { viewModel.setHideRead(it) },
                    onHideNsfw = { viewModel.setHideNsfw(it) },
                    onBlurNsfw = { viewModel.setBlurNsfw(it) },
                    onBrowserSource = { viewModel.setBrowserSource(it) },
                    onLargeComments = { viewModel.setLargeComments(it) },
                    onFont = { viewModel.setFont(it) },
                    onPalette = { viewModel.setPalette(it) },
                    onCustomHuePreview = onCustomHuePreview,
                    onCustomHue = { viewModel.setCustomHue(it) },
                    onTextSize = { viewModel.setTextSize(it) },
                    onInAppBrowser = { viewModel.setInAppBrowser(it) },
                    onRedditLinksAsPosts = { viewModel.setRedditLinksAsPosts(it) },
                    onBlockAds = { viewModel.setBlockAds(it) },
                    onBlockPopups = { viewModel.setBlockPopups(it) },
                    onShowNextComment = { viewModel.setShowNextComment(it) },
                    onFullSizePictures = { viewModel.setFullSizePictures(it) },
                    onHaptics = { viewModel.setHaptics(it) },
                    onYouTubeLinksToApp = { viewModel.setYouTubeLinksToApp(it) },
                    onAutoplayTheatre = { viewModel.setAutoplayTheatre(it) },
                    onHideAutoModerator = { viewModel.setHideAutoModerator(it) },
                    onManualComments = { viewModel.setManualComments(it) },
                    onKeepScreenOnForVideo = { viewModel.setKeepScreenOnForVideo(it) },
                    onTranslateMode = { viewModel.setTranslateMode(it) },
                    onOpenDefaultAppSettings = onOpenDefaultAppSettings,
                    onClearBrowserData = {
                        BrowserProfile.clear(context) {
                            // Runs only inside the completion callback handed to
                            // BrowserProfile.clear, so the toast follows the clearing step rather
                            // than the tap.
                            Toast.makeText(context, "In-app browser data cleared", Toast.LENGTH_SHORT).show()
                        }
                    },
                    onClearSeen = { viewModel.clearSeen() },
                    onClearVotes = { viewModel.clearVotes() },
                    visitedCount = visitedCount,
                    onOpenSource = openLink,
                    errorCount = errorCount,
                    onOpenDiagnostics = { screen.value = Screen.DIAGNOSTICS },
                    onWelcomeReturnSettings = {
                        welcomeReturnTo.value = Screen.SETTINGS
                        screen.value = Screen.WELCOME
                    },
                    onWelcomeImport = {
                        welcomeImport.value = false
                        screen.value = Screen.IMPORT
                    },
                    overlay = { SettingsOverlay(settings, viewModel, offline.value) },
                    offerReaderAccount = accountOffered,
                    readerAccountSignedIn = accountSignedIn,
                    onAccountTap = AppRootCheckAccount(viewModel),
                    onNsfwOffer = { viewModel.chooseNsfw(it) },
                    onReaderSignIn = { viewModel.setReaderSignIn(it) },
                    onOpenSignIn = { screen.value = Screen.SIGN_IN },
                    onSignOut = { viewModel.signOutReader() },
                )
            }

            Screen.SIGN_IN -> {
                // Closing sign-in always reports signInClosed to the view model and then lands on
                // Settings, whatever screen came before.
                RedditSignInScreen(
                    onClosed = {
                        viewModel.signInClosed()
                        screen.value = Screen.SETTINGS
                    },
                )
            }

            Screen.IMPORT -> {
                // Both callbacks read welcomeImport when they run. Coming from Welcome (true):
                // Back returns to Welcome, and an import passes first = true and then goes to the
                // feed. Coming from Settings (false): Back and import both return to Settings.
                ImportSubredditsScreen(
                    onBack = { screen.value = if (welcomeImport.value) Screen.WELCOME else Screen.SETTINGS },
                    onImport = { subs ->
                        viewModel.importSubreddits(subs, first = welcomeImport.value)
                        if (welcomeImport.value) {
                            // This path skips Welcome's Done button, so the welcome screen must be
                            // marked as seen here, or it would be offered again.
                            viewModel.markWelcomeSeen()
                            screen.value = Screen.FEED
                        } else {
                            screen.value = Screen.SETTINGS
                        }
                    },
                )
            }

            Screen.BROWSER -> {
                // browserUrl may be null and is passed on unchanged. Without settings, ad and
                // popup blocking default to on, and the font and text size come from Defaults.
                InAppBrowserScreen(
                    url = browserUrl.value,
                    onBack = { screen.value = browserReturnTo.value },
                    onOpenInExternal = onOpenLink,
                    onShareLink = { url -> onShareText("Link", url) },
                    blockAds = settings?.blockAds ?: true,
                    blockPopups = settings?.blockPopups ?: true,
                    font = settings?.font ?: Defaults.FONT,
                    textSize = settings?.textSize ?: Defaults.TEXT_SIZE,
                )
            }

            Screen.POST -> {
                // No post opened yet: show a placeholder in its first state.
                val post = opened.value ?: OpenedPost(true)
                // Comments are looked up in the feed state's comments map by the opened post's
                // name. The result is null when no post is open or when that name has no entry
                // yet, such as for the placeholder OpenedPost(true).
                val comments = opened.value?.post?.let { feedState.value.comments[it.name] }
                val blurNsfw = settings?.blurNsfw ?: true
                val largeComments = settings?.largeComments ?: false
                // When settings are missing, the comment pane split defaults to 0.34f and large
                // comments are off.
                val commentsSplit = settings?.commentsSplit ?: Defaults.COMMENTS_SPLIT
                // Every comment action re-reads opened.value when it is invoked, so it applies to
                // the post open at that moment and does nothing if none is open. Load and reload
                // request a loading indicator; onRefreshComments calls loadComments without it.
                OpenedPostScreen(
                    opened = post,
                    comments = comments,
                    blurNsfw = blurNsfw,
                    largeComments = largeComments,
                    commentsSplit = commentsSplit,
                    onCommentsSplitSettled = AppRootSetPostSplit(viewModel),
                    onBack = {
                        viewModel.closePost()
                        screen.value = postReturnTo.value
                    },
                    onOpenRedditUrl = openLink,
                    onOpenBrowserUrl = onOpenLink,
                    onBrowse = openInBrowser,
                    onShare = onShare,
                    onOpenSubreddit = { sub ->
                        viewModel.closePost()
                        viewModel.setSubreddit(sub)
                        screen.value = Screen.FEED
                    },
                    onToggleComment = { c -> opened.value?.post?.let { viewModel.toggleCollapse(it, c) } },
                    onLoadComments = { opened.value?.post?.let { viewModel.loadComments(it, showLoading = true) } },
                    onDeepenComments = { opened.value?.post?.let { viewModel.deepenComments(it) } },
                    onReloadComments = { opened.value?.post?.let { viewModel.loadComments(it, showLoading = true) } },
                    onRetryOpenPost = { viewModel.retryOpenPost() },
                    commentsStatus = commentsWaiting.value,
                    showNextComment = settings?.showNextComment ?: true,
                    hideAutoModerator = settings?.hideAutoModerator ?: true,
                    commentsManual = settings?.manualComments ?: false,
                    onRefreshComments = { opened.value?.post?.let { viewModel.loadComments(it) } },
                    autoplayTheatre = settings?.autoplayTheatre ?: true,
                )
            }

            Screen.DIAGNOSTICS -> {
                // This local shadows the errors field, so the list given to DiagnosticsScreen is
                // the snapshot taken in this composition.
                val errors = errors.value
                DiagnosticsScreen(
                    errors = errors,
                    onBack = { screen.value = Screen.SETTINGS },
                    onShare = { onShareText("Scrollit diagnostics", viewModel.exportErrors()) },
                    onCopy = {
                        clipboard.setText(AnnotatedString(viewModel.exportErrors()))
                        copied.value = true
                    },
                    onClear = { viewModel.clearErrors() },
                    // Saving is only offered where a diagnostics file is supported.
                    onSave = if (DiagnosticsFile.supported) {
                        {
                            // The export text is taken on the tap, before the coroutine starts, so
                            // the save writes exactly what was logged at that moment.
                            val text = viewModel.exportErrors()
                            // Saving runs in the caller's coroutine scope, so it does not block
                            // the tap handler. AppRootSaveDiagnostics is handed savedTo along with the
                            // context and text.
                            scope.launch { AppRootSaveDiagnostics(context, text, savedTo)(this) }
                        }
                    } else {
                        // A null onSave is passed when DiagnosticsFile.supported is false, so no
                        // save action is offered.
                        null
                    },
                )
            }
        }
    }
}
