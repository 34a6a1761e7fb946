/*
 * Shows a web page in a WebView under a toolbar that carries the title, the host, a count of
 * blocked requests, share and open-externally buttons, and a reader toggle. The WebView's client
 * blocks consent and ad subresources by host, runs the tidy script when the page first shows and
 * again when it finishes, and then, once the page settles, asks the reader script for an article.
 * A parsed article reveals the toggle and can be drawn over the page by ReaderView. Most state is
 * keyed on the starting url, and the client reads the latest settings through rememberUpdatedState
 * because the view is built only once. Loading waits on the cookie gate.
 */
package io.selvifen.scrollit.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.selvifen.scrollit.data.AdBlock
import io.selvifen.scrollit.data.AppFont
import io.selvifen.scrollit.data.AppTextSize
import io.selvifen.scrollit.data.ConsentBlock
import io.selvifen.scrollit.data.Defaults
import io.selvifen.scrollit.data.WebUse
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONTokener

/** How long after a page settles before we mine it for an article. */
private const val ARTICLE_SETTLE_MS = 700L

/** Appended to the reader script to run the article probe. */
private const val FIND_ARTICLE = "\n;window.__scrollitReader();"

/** Appended to the tidy script to run it again on an already tidied page. */
private const val TIDY_AGAIN = "\n;window.__scrollitTidy && window.__scrollitTidy();"

/**
 * The in-app browser. When the page offers an article, the top bar grows a
 * reader toggle that flips this into the reader view.
 */
@Composable
fun InAppBrowserScreen(
    url: String?,
    onBack: () -> Unit,
    onOpenInExternal: (String) -> Unit,
    onShareLink: (String) -> Unit,
    /** Block ad and tracker requests before they load. Defaults to on. */
    blockAds: Boolean = true,
    /** Tidy the page: hide consent/cookie popups and block consent hosts.
     * Defaults to on. */
    blockPopups: Boolean = true,
    /** Typography applied to the reader view. */
    font: AppFont = Defaults.FONT,
    textSize: AppTextSize = Defaults.TEXT_SIZE,
) {
    // Nothing to show: go straight back.
    if (url == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }
    // The article the current page offered, if any.
    var article by remember(url) { mutableStateOf<ReaderArticle?>(null) }
    // Only meaningful while article is non-null, because the reader is drawn only when both are
    // set; every navigation resets it to false.
    var showingReader by remember(url) { mutableStateOf(false) }
    val readerStyle = rememberReaderStyle(font, textSize)

    // Stays empty until the chrome client reports a title, and the toolbar falls back to the host
    // until then.
    var title by remember(url) { mutableStateOf("") }
    // Track the live URL so the share/open-externally actions act on where we
    // actually are, not just where we started.
    var currentUrl by remember(url) { mutableStateOf(url) }
    // Page load percentage reported through the chrome client, 0 to 100; LoadingHairline hides the
    // bar at both ends.
    var progress by remember(url) { mutableIntStateOf(0) }
    // Refreshed from the WebView in onPageFinished and doUpdateVisitedHistory, and read by
    // BackHandler to decide between goBack and closing.
    var canGoBack by remember { mutableStateOf(false) }
    // The live WebView, for back navigation and links opened from the reader.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // True while a page shows video fullscreen; back exits fullscreen first.
    var inFullscreen by remember(url) { mutableStateOf(false) }
    // Compose copy of blockedTotal, so the subtitle recomposes when a request is blocked.
    var blockedCount by remember(url) { mutableIntStateOf(0) }
    // Counted from the request-blocking thread, read on the UI thread.
    val blockedTotal = remember(url) { AtomicInteger(0) }
    // Debounces the article probe so we only mine the page once it settles.
    val articleSeq = remember { AtomicInteger(0) }

    // Probes the settled page for an article; a newer probe or a changed URL
    // drops the answer.
    fun findArticle(view: WebView, delayMs: Long) {
        // Each call takes a new ticket, so only the latest probe may publish. Example: a probe
        // takes ticket 1, a route change takes ticket 2 before 700 ms pass, and when ticket 1's
        // runnable fires it sees 1 != 2 and returns.
        val ticket = articleSeq.incrementAndGet()
        view.postDelayed({
            if (ticket != articleSeq.get()) return@postDelayed
            // Captured so that an answer arriving after the view has moved to another URL is
            // dropped, even if no newer probe has bumped the ticket.
            val askedUrl = view.url
            // The reader script defines the probe and FIND_ARTICLE calls it; the callback gets the
            // result as JSON text.
            view.evaluateJavascript(PageScripts.reader(view.context) + FIND_ARTICLE) { answer ->
                if (ticket == articleSeq.get() && view.url == askedUrl) {
                    // A result that is not a JSON string reaches parse as null. A non-null article
                    // is what makes the reader toggle appear.
                    article = ReaderArticle.parse(jsString(answer))
                }
            }
        }, delayMs)
    }

    val context = LocalContext.current
    // Keyed on Unit, so this runs once while the screen stays composed. It does the preparation
    // off the main thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            AdBlock.prepare(context)
            PageScripts.prepare(context)
        }
    }

    // The view's callbacks outlive this composition, so they read the latest
    // values through these.
    val onOpenExternallyNow by rememberUpdatedState(onOpenInExternal)
    // The client and its callbacks are created once in the factory. Without these holders they
    // would keep the setting values from the first composition.
    val cleanPageNow by rememberUpdatedState(blockPopups)
    val blockAdsNow by rememberUpdatedState(blockAds)

    val activity = findActivity(context)
    // A change to url, activity or blockPopups builds a new chrome client, and update swaps it onto
    // the existing view. Its callbacks write progress, title and inFullscreen.
    val chrome = remember(url, activity, blockPopups) {
        FullscreenChrome(
            activity,
            { progress = it },
            { title = it },
            { inFullscreen = it },
            blockPopups,
        )
    }

    // Back leaves fullscreen first, then the reader, then walks page history,
    // and only closes the browser once there's nowhere back to go.
    BackHandler {
        // Order matters: each back press undoes only the topmost layer, so fullscreen, then the
        // reader, then history, and only then closing.
        when {
            inFullscreen -> chrome.exitFullscreen()
            // Back drops the reader and returns to the page, same as the top-bar toggle.
            showingReader -> showingReader = false
            // The null check keeps a torn-down view from being asked to go back; canGoBack alone
            // could still be true then.
            canGoBack && webView != null -> webView?.goBack()
            else -> onBack()
        }
    }

    // The gate both builds the WebView in the factory and decides in update when the first load
    // may happen.
    val gate = rememberCookieGate(WebUse.BROWSER, url)
    // Keyed on url, so a new starting url resets it and allows exactly one more load.
    val loaded = remember(url) { mutableStateOf(false) }

    // Never leave fullscreen behind when the browser goes away or its chrome client is replaced.
    DisposableEffect(chrome) { onDispose { chrome.exitFullscreen() } }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // Toolbar: the page title, with the host under it once a title is known.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 4.dp, top = 2.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Closes outright, unlike system back, which first walks the fullscreen, reader and
            // history chain.
            IconButton(onClick = onBack, content = BrowserScreenIcons.close)
            Column(Modifier.weight(1f)) {
                Text(
                    text = title.ifBlank { hostOf(currentUrl) },
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The host line appears only under a real title; otherwise the title slot already
                // shows the host.
                if (title.isNotBlank()) {
                    BrowserSubtitle(hostOf(currentUrl), blocked = { blockedCount })
                }
            }
            // One toggle, both directions: open the reader from the page,
            // drop back to the page from the reader. The tint tracks what
            // is on screen so the state reads at a glance.
            if (article != null) {
                // One button serves both directions, and it exists only while an article is known.
                IconButton(onClick = { showingReader = !showingReader }) {
                    Icon(
                        Icons.Filled.Description,
                        contentDescription = if (showingReader) "Show the page" else "Reader view",
                        modifier = Modifier.size(20.dp),
                        tint = if (showingReader) MaterialTheme.colorScheme.primary
                        else LocalContentColor.current,
                    )
                }
            }
            // Uses currentUrl, which onPageFinished and in-page navigations keep up to date,
            // rather than the starting url.
            IconButton(onClick = { onShareLink(currentUrl) }, content = BrowserScreenIcons.share)
            IconButton(onClick = { onOpenExternallyNow(currentUrl) }, content = BrowserScreenIcons.openInBrowser)
        }
        // Passing a lambda means the progress read happens inside LoadingHairline, not in this
        // function's body.
        LoadingHairline(progress = { progress })

        // The page, with the reader over it while it is on.
        Box(Modifier.fillMaxSize()) {
        // The factory runs once per view instance; the also block keeps a handle for back
        // navigation and for reader links.
        AndroidView(
            factory = { viewContext ->
                gate.create(viewContext).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    // JavaScript must be on for the tidy and reader scripts sent through
                    // evaluateJavascript. Wide viewport with overview mode fits desktop-width
                    // pages to the screen, and pinch zoom stays available with the on-screen
                    // buttons hidden.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    settings.builtInZoomControls = true
                    settings.displayZoomControls = false

                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean {
                            // A URL with no scheme is not http(s), so it also goes out through
                            // onOpenExternallyNow.
                            val scheme = request.url.scheme
                            // Only http(s) stays in the browser; other schemes
                            // go to the system.
                            if (scheme == "http" || scheme == "https") return false
                            // Returning true cancels the load in the WebView, for example for a
                            // mailto: link.
                            onOpenExternallyNow(request.url.toString())
                            return true
                        }

                        override fun shouldInterceptRequest(
                            view: WebView,
                            request: WebResourceRequest,
                        ): WebResourceResponse? {
                            // Never touch main-frame navigations: a blocked
                            // navigation renders as a blank page. Ads and
                            // tracker scripts are subresources and block fine.
                            if (request.isForMainFrame) return null
                            // The host may be null, and it is passed as-is to both block lists.
                            val host = request.url.host
                            // Consent hosts are checked first and only when tidying is on. Because
                            // of short-circuiting, the ad list is not consulted once a consent
                            // match is found.
                            val block = (cleanPageNow && ConsentBlock.blocks(host)) ||
                                (blockAdsNow && AdBlock.blocks(viewContext, host))
                            if (!block) return null
                            // This runs off the UI thread, so the atomic keeps the tally correct
                            // and the result is then published to Compose state.
                            blockedCount = blockedTotal.incrementAndGet()
                            // A non-null response stops the real fetch; the page receives an empty
                            // text body in place of the resource.
                            return emptyResponse()
                        }

                        // Runs for full loads only. In-page routes are handled in
                        // doUpdateVisitedHistory.
                        override fun onPageStarted(view: WebView, startedUrl: String?, favicon: Bitmap?) {
                            // Fresh page, fresh article: never show a reader
                            // button for the site we navigated away from.
                            article = null
                            showingReader = false
                        }

                        override fun onPageCommitVisible(view: WebView, visitedUrl: String?) {
                            // Tidy from the first visible frame.
                            if (cleanPageNow) {
                                // Runs the tidy script at the first visible frame, before
                                // onPageFinished.
                                view.evaluateJavascript(PageScripts.tidy(viewContext), null)
                            }
                        }

                        override fun onPageFinished(view: WebView, finishedUrl: String?) {
                            // A null URL leaves the previous value in place.
                            finishedUrl?.let { currentUrl = it }
                            canGoBack = view.canGoBack()
                            // The second run evaluates the script again and also calls
                            // window.__scrollitTidy if the page now defines it.
                            if (cleanPageNow) {
                                // Re-run once the page settles, for late banners.
                                view.evaluateJavascript(
                                    PageScripts.tidy(viewContext) + TIDY_AGAIN,
                                    null,
                                )
                            }
                            // Waits ARTICLE_SETTLE_MS before probing. A newer probe, for example
                            // from a route change, supersedes this one through the ticket.
                            findArticle(view, ARTICLE_SETTLE_MS)
                        }

                        override fun doUpdateVisitedHistory(
                            view: WebView,
                            visitedUrl: String?,
                            isReload: Boolean,
                        ) {
                            canGoBack = view.canGoBack()
                            // Skips reloads and URLs already recorded. If this fires for a full
                            // load before onPageFinished, that later probe supersedes this one.
                            if (visitedUrl != null && visitedUrl != currentUrl && !isReload) {
                                // In-page navigation (SPA routes, article links).
                                // onPageFinished does not fire for these, so the
                                // probe has to be kicked here too.
                                currentUrl = visitedUrl
                                article = null
                                // The article no longer matches the page, so
                                // leave the reader.
                                showingReader = false
                                // A longer wait, 1400 ms against 700 ms after onPageFinished,
                                // before probing an in-page route.
                                findArticle(view, 1400L)
                            }
                        }
                    }
                }.also { webView = it }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                if (view.webChromeClient !== chrome) {
                    // update runs on every recomposition; the identity check sets the client only
                    // when a new chrome has been remembered.
                    view.webChromeClient = chrome
                }
                // Load once, and only when the cookie gate allows it.
                if (gate.mayLoad(url) && !loaded.value) {
                    // Marked before loadUrl, so recompositions caused by the load itself cannot
                    // start a second load. The check lives in update rather than the factory
                    // because mayLoad can turn true only later.
                    loaded.value = true
                    view.loadUrl(url)
                }
            },
            onRelease = { view ->
                view.stopLoading()
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                // Drop the handle with the view it points at, so nothing
                // reaches a destroyed WebView after teardown.
                if (webView === view) webView = null
            },
        )

        // The reader composes over the page rather than replacing it, so the
        // page's chrome and back stack stay exactly where they were.
        article?.takeIf { showingReader }?.let { art ->
            ReaderView(
                art,
                currentUrl,
                readerStyle,
                { target ->
                    showingReader = false
                    // Web links from the reader load in the same WebView after the reader closes,
                    // so they keep its history. Anything else, such as mailto:, goes to the
                    // system.
                    if (target.startsWith("http://") || target.startsWith("https://")) {
                        webView?.loadUrl(target)
                    } else {
                        onOpenExternallyNow(target)
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        }
    }
}

/** The host under the title, with the count of blocked requests once there are any. */
@Composable
private fun BrowserSubtitle(host: String, blocked: () -> Int) {
    // Reading the count here means a change recomposes the subtitle. Example: a count of 3 gives
    // "host · 3 blocked", and a count of 0 gives just the host.
    val count = blocked()
    Text(
        text = if (count > 0) "$host \u00b7 $count blocked" else host,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Thin progress bar under the toolbar while a page loads; hidden at 0/100. */
@Composable
private fun LoadingHairline(progress: () -> Int) {
    val value = progress()
    // Hidden at 0 and at 100. A value of 42 draws 42 / 100f = 0.42.
    if (value in 1 until 100) {
        LinearProgressIndicator(
            progress = { value / 100f },
            modifier = Modifier.fillMaxWidth().height(2.dp),
        )
    }
}

/** [android.webkit.ValueCallback]s deliver the JSON string a JS expression yields. */
fun jsString(answer: String?): String? =
    runCatching {
        // The callback delivers JSON text. The text "\"abc\"" yields abc, while the literal null,
        // an object, or malformed text yields null, the last through runCatching.
        if (answer == null) null else JSONTokener(answer).nextValue() as? String
    }.getOrNull()

/** Host for display, without the scheme or a leading `www.`. */
fun hostOf(url: String): String =
    runCatching { Uri.parse(url).host }.getOrNull()?.removePrefix("www.").orEmpty()

/** An empty answer for a blocked request. */
private fun emptyResponse(): WebResourceResponse =
    WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

/** The activity behind [context], through any wrappers; null when there is none. */
fun findActivity(context: Context): Activity? {
    var at: Context? = context
    while (at is ContextWrapper) {
        if (at is Activity) return at
        at = at.baseContext
    }
    return null
}
