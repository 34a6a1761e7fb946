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
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.selvifen.scrollit.data.AppPalette
import io.selvifen.scrollit.data.DeviceTranslator
import io.selvifen.scrollit.data.IconColor
import io.selvifen.scrollit.data.LauncherIcon
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.ReaderJar
import io.selvifen.scrollit.data.Timeline
import io.selvifen.scrollit.ui.LocalFullSizePictures
import io.selvifen.scrollit.ui.LocalHapticsEnabled
import io.selvifen.scrollit.ui.LocalKeepScreenOn
import io.selvifen.scrollit.ui.LocalStorageGate
import io.selvifen.scrollit.ui.LocalTranslation
import io.selvifen.scrollit.ui.LocalVideoHolder
import io.selvifen.scrollit.ui.LocalVotes
import io.selvifen.scrollit.ui.ScrollitApp
import io.selvifen.scrollit.ui.ScrollitTheme
import io.selvifen.scrollit.ui.SilentHapticFeedback
import io.selvifen.scrollit.ui.StorageGate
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
            val iconHue = s.settings?.customHue ?: 212f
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
                androidx.compose.foundation.layout.Box(
                    androidx.compose.ui.Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color(0xFF0A0B0D))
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
