/*
 * Shows a full-screen import page with a close header, a status row with an optional spinner, and
 * a WebView that loads the old.reddit subscriber list once the cookie gate allows it. The gate
 * comes from rememberCookieGate, which clears its jar on entry and exit as the plan says and calls
 * entered from the clear callback or after CLEAR_TIMEOUT_MS. ImportClient fills a set and reports
 * progress through a callback that writes the status and loading state, which recomposes the
 * status row. The AndroidView's update block then starts the load once the gate opens.
 */
package io.selvifen.scrollit.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.selvifen.scrollit.data.ReaderJar
import io.selvifen.scrollit.data.WebJar
import io.selvifen.scrollit.data.WebProfiles
import io.selvifen.scrollit.data.WebUse
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

/**
 * Imports the user's subscribed subreddits from old.reddit.com in a [WebView]
 * behind a [CookieGate]. [ImportClient] collects the subscriptions and
 * [onImport] receives the collected list.
 */
@Composable
fun ImportSubredditsScreen(
    onBack: () -> Unit,
    onImport: (List<String>) -> Unit,
) {
    // Starts as the sign-in prompt and is replaced by each message ImportClient reports.
    var status by remember { mutableStateOf("Sign in to Reddit to read your subreddit list.") }
    // Set from the busy flag of each ImportClient report, and controls whether the spinner shows.
    var loading by remember { mutableStateOf(false) }
    // The client is created once (`factory` runs once), so call through a
    // state-backed lambda.
    val currentOnImport by rememberUpdatedState(onImport)

    // With Unit as the key, the gate's effects restart only when the gate or its plan changes, not
    // on ordinary recomposition.
    val gate = rememberCookieGate(WebUse.IMPORT, Unit)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Closing only calls onBack; the WebView is stopped and destroyed in onRelease once
            // the view leaves composition.
            IconButton(onClick = onBack) {
                Icon(imageVector = Icons.Default.Close, contentDescription = "Close")
            }
            Text(
                text = "Import your subreddits",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(2.dp),
                    strokeWidth = 2.dp,
                )
            }
            Text(
                text = status,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Box(modifier = Modifier
            .fillMaxSize()) {

            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    // One set per WebView the screen creates; ImportClient fills
                    // it and the whole list is handed to the caller.
                    val subscribed = linkedSetOf<String>()
                    createWebView(gate, ctx).apply {
                        // The status lambda runs inside the client's callbacks and writes Compose
                        // state, so every report redraws the status row. The completion lambda
                        // hands over a snapshot list of the set in insertion order.
                        webViewClient = ImportClient(
                            subscribed,
                            { msg, busy ->
                                status = msg
                                loading = busy
                            },
                            { currentOnImport(subscribed.toList()) },
                        )
                    }
                },
                onRelease = {
                    it.stopLoading()
                    it.destroy()
                    val plan = gate.plan
                    // Clear the jar on exit when the plan asks for it; the reader
                    // jar also cleans up after itself.
                    if (plan.clearOnExit) {
                        // The gate's own onDispose also clears this jar when clearOnExit is set,
                        // so leaving the screen can start two exit clears.
                        WebProfiles.clear(plan.jar) {
                            if (plan.jar == WebJar.READER) ReaderJar.clean(it.context)
                        }
                    }
                },
                // Load the subscriber list once the gate allows it and nothing
                // is loaded yet.
                update = {
                    if (gate.mayLoad(Unit) && it.url == null) {
                        // update runs again on every recomposition, including each status change,
                        // so the url == null check keeps this request to one load per WebView.
                        it.loadUrl("https://old.reddit.com/subreddits/mine/subscriber?limit=100")
                    }
                },
            )
        }

    }
}

/**
 * Creates the gate's [WebView] with JavaScript and DOM storage on, using the
 * cookie store of the gate's jar.
 */
@SuppressLint("SetJavaScriptEnabled")
internal fun createWebView(gate: CookieGate, context: Context): WebView =
    gate.create(context).apply {
        // Fills the AndroidView's box, which itself fills the remaining screen.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Cookie acceptance is set on the store of the plan's jar. Third-party cookies are allowed
        // per WebView, so each new view needs this call.
        val cookies = WebProfiles.cookies(gate.plan.jar)
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(this, true)
    }

/**
 * How long to wait for the entry `clear()` before entering anyway.
 */
private const val CLEAR_TIMEOUT_MS = 1_000L

/**
 * Open the [CookieGate] for [use] keyed on [key], clearing its jar on entry
 * and exit as its plan requires.
 */
@Composable
fun rememberCookieGate(use: WebUse, key: Any?): CookieGate = remember {
    // remember has no keys, so one gate lives for the whole composition; use and key only matter
    // when it is first built and for the effects below.
    CookieGate(use, WebProfiles.separated)
}.also { gate ->
    val plan = gate.plan
    val context = LocalContext.current
    DisposableEffect(gate, plan, key) {
        // Cleared in onDispose so that an entry clear that calls back late does not enter a use
        // that has already ended.
        var live = true
        // A reader jar that is cleared on exit is marked dirty and counted as
        // open while this use lasts.
        val readerJar = plan.jar == WebJar.READER && plan.clearOnExit
        if (readerJar) {
            // The jar is marked dirty before it is counted as open, so an interrupted use still
            // leaves it flagged for cleaning.
            ReaderJar.markDirty(context)
            ReaderJar.opened()
        }
        if (plan.clearOnEntry) {
            WebProfiles.clear(plan.jar) {
                // Enter only if this use is still active.
                if (live) gate.entered(key, plan)
            }
        }
        onDispose {
            live = false
            // Both the exit clear and the fallback timer may call this; only
            // the first one releases the reader count.
            val released = AtomicBoolean(!readerJar)
            val sharedRelease: () -> Unit = {
                if (released.compareAndSet(false, true)) ReaderJar.closed()
            }
            if (plan.clearOnExit) {
                WebProfiles.clear(plan.jar) {
                    if (plan.jar == WebJar.READER) ReaderJar.clean(context)
                    sharedRelease()
                }
            }
            // If the exit clear never calls back, the timer still releases the reader count that
            // opened() took.
            if (readerJar) {
                // Fallback for a clear that never calls back.
                Handler(Looper.getMainLooper()).postDelayed(
                    { sharedRelease() },
                    RELEASE_TIMEOUT_MS,
                )
            }
        }
    }
    // If the entry clear doesn't call back in time, enter anyway.
    LaunchedEffect(gate, plan, key) {
        // The effect is cancelled if the keys change or the screen leaves composition during the
        // delay, so entered is not called after that.
        if (plan.clearOnEntry) {
            delay(CLEAR_TIMEOUT_MS)
            // Runs even if the clear callback has already entered, so entered can be reached once
            // from each path.
            gate.entered(key, plan)
        }
    }
}

/**
 * How long after dispose the reader count is released if the exit clear has
 * not called back by then.
 */
private const val RELEASE_TIMEOUT_MS = 5_000L
