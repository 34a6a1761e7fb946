/*
 * Shows Reddit's own sign-in page in a WebView on the reader account's cookie jar, behind a
 * cookie gate like the import screen's. The page loads once the gate allows it. Close, system back
 * and a finished page that leaves a Reddit session in the jar all end the screen through onClosed,
 * once.
 */
package io.selvifen.scrollit.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.selvifen.scrollit.data.ReaderAccount
import io.selvifen.scrollit.data.WebUse
import java.util.concurrent.atomic.AtomicBoolean

private const val SIGN_IN_URL = "https://www.reddit.com/login/"

/** The reader's Reddit sign-in; [onClosed] runs once when it ends. */
@Composable
fun RedditSignInScreen(onClosed: () -> Unit) {
    val closedNow by rememberUpdatedState(onClosed)
    val ended = remember { AtomicBoolean(false) }
    val close = { if (ended.compareAndSet(false, true)) closedNow() }
    val gate = rememberCookieGate(WebUse.ACCOUNT, Unit)
    BackHandler(onBack = close)
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = close) {
                Icon(Icons.Filled.Close, contentDescription = "Close")
            }
            Text("Sign in to Reddit", style = MaterialTheme.typography.titleMedium)
        }
        Text(
            "Sign in on Reddit's own page. The session stays in the reader's own cookies, and " +
                "Scrollit only reads with it.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        )
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                createWebView(gate, ctx).apply {
                    webViewClient = object : WebViewClient() {
                        // Reddit lands on another page once signed in; the session ends the screen.
                        override fun onPageFinished(view: WebView, url: String?) {
                            if (ReaderAccount.signedIn()) close()
                        }
                    }
                }
            },
            update = {
                if (gate.mayLoad(Unit) && it.url == null) it.loadUrl(SIGN_IN_URL)
            },
            onRelease = {
                it.stopLoading()
                it.destroy()
            },
        )
    }
}
