/*
 * Turns page-reading results and HTTP statuses into RedditException refusals and messages.
 * refusalFor maps status codes, and wallFailure maps the JSON wall field using explainFailure's
 * detailed text. scriptFailure logs each distinct error text once, through a process-wide
 * synchronized set. The URL tests decide which loads count as a screen's own.
 *
 * Drives two offscreen WebViews, one for listings and one for comment threads, that load Reddit
 * pages and answer questions through a bundled script run in the live page. Public reads go
 * through inLane, which runs each read as a child job that useAccount can cancel on a profile
 * switch. On the main thread the read picks or rebuilds its lane's view, starts the page with
 * load, and polls it through early or firstResult. It always ends in blank, which parks the view
 * on an empty page. Each view remembers the address it last showed and its latest Loading, so late
 * callbacks from an old page are not taken for the new one.
 */
package io.selvifen.scrollit.data

import java.util.Collections
import org.json.JSONObject
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONTokener

/** The "wall" value the page script reports for an over-18 gate. */
const val WALL_OVER18 = "over18"

/** Script errors already logged, so each distinct one is recorded only once. */
private val reportedScriptErrors: MutableSet<String> =
    Collections.synchronizedSet(HashSet())

/** Whether [url] is a blank placeholder page rather than a real load. */
fun isBlankPage(url: String): Boolean = url.startsWith("about:")

/** Whether [url] is Reddit's check that the page is being rendered by a browser. */
fun isBrowserCheck(url: String): Boolean = url.contains("js_challenge=")

/** The message for a load that ran out of time. */
fun tooLongMessage(started: Boolean, challenged: Boolean): String = when {
    !started -> "Reddit's page never started loading."
    challenged -> "Reddit checked this phone was a browser, and the page did not finish " +
            "after the check."
    else -> "Reddit took too long to load."
}

/**
 * Whether [at] is one of this screen's own loads: one of [mine], or the [current] one
 * as long as it is not being left.
 */
fun isThisLoad(at: String?, mine: Set<String>, current: String?, leaving: Set<String>): Boolean =
    at != null && !isBlankPage(at) && (at in mine || (at == current && at !in leaving))

/** The refusal for an HTTP error status, or null when the status is not an error. */
fun refusalFor(status: Int): RedditException? = when {
    // Any status below 400, including 0, yields no refusal. Codes such as 401 or 600 fall to the
    // generic message.
    status < 400 -> null
    status == 429 -> RedditException("Reddit is rate limiting this device. Give it a minute.",
        rateLimited = true)
    status == 403 -> RedditException("Reddit refused the page (403).")
    status == 404 -> RedditException("There is no such page on Reddit.")
    status in 500..599 -> RedditException("Reddit is having trouble ($status).")
    else -> RedditException("Reddit answered $status.")
}

/**
 * Banned and private give a plain refusal, over18 sets ageGated and rate-limit sets rateLimited. Any
 * other value, including a missing field, gives null.
 */
fun wallFailure(result: JSONObject): RedditException? = when (result.optString("wall")) {
    "banned", "private" -> RedditException(explainFailure(result))
    "over18" -> RedditException(explainFailure(result), ageGated = true)
    "rate-limit" -> RedditException(explainFailure(result), rateLimited = true)
    else -> null
}

/**
 * The refusal for a page-reading script that failed, logging each distinct failure the
 * first time it is seen.
 */
fun scriptFailure(result: JSONObject, url: String): RedditException? {
    if (!result.optBoolean("scriptError")) return null
    // A blank error text becomes unknown, so all such failures share one log entry.
    val detail = result.optString("error").ifBlank { "unknown" }
    // add returns false for text already seen, so repeats skip the log but still return the
    // refusal.
    if (reportedScriptErrors.add(detail)) {
        ErrorLog.record(
            "browser", "The page-reading script failed: $detail", null,
            "url: $url\n${result.optString("stack")}",
        )
    }
    return RedditException("Scrollit could not read this page (a bug on our side, logged).")
}

/**
 * Without a page object, only the error text is returned. Otherwise it is followed by a bracketed
 * layout, url, title and optional page text: error Gone with new markup gives Gone [new-reddit
 * markup | url: ... | title: ...].
 */
fun explainFailure(result: JSONObject): String {
    val error = result.optString("error", "Could not read the page.")
    val page = result.optJSONObject("page") ?: return error
    val layout = when {
        // newMarkup wins when both flags are set.
        page.optBoolean("newMarkup") -> "new-reddit markup"
        page.optBoolean("oldMarkup") -> "old-reddit markup"
        else -> "neither layout"
    }
    return buildString {
        append(error)
        append(" [").append(layout)
        append(" | url: ").append(page.optString("url"))
        append(" | title: ").append(page.optString("title"))
        // The page said part is left out when the text is blank.
        page.optString("text").ifBlank { null }?.let { append(" | page said: ").append(it) }
        append(']')
    }
}

/**
 * Reads Reddit pages in WebViews: the feed on one, comment threads on the other, each
 * optionally attached to the account profile (see [useAccount]).
 */
class WebExtractor(private val context: Context) {

    /**
     * Address the feed view currently holds. When it equals the requested url and reload is false,
     * readFeed reads the page without loading it again. feed, blank and close reset it to null.
     */
    internal var loadedFeedUrl: String? = null
    /**
     * Post count at which a feed read ran out of stall tries. A read that starts at this same
     * count gets FEED_STALL_LIMIT tries instead of STALL_LIMIT. Zero means none is recorded, and
     * feed, blank and close reset it to zero.
     */
    internal var stalledAt = 0

    /**
     * Address the thread view showed when blank last left it. load treats its late callbacks as
     * stale.
     */
    private var threadLeft: String? = null

    /** Creates the feed WebView ahead of the first read. */
    suspend fun warm(): Unit = withContext(Dispatchers.Main) {
        // Only checks that the view exists. A profile mismatch is handled later by feed() on the
        // next read.
        if (feedView == null) feed()
    }

    /**
     * Picks which Job field inLane records the running read in, so useAccount cancels the read of
     * the right view.
     */
    internal enum class LaneOf { FEED, THREAD }

    /**
     * The running thread read, set by inLane. It is volatile because useAccount reads it without
     * switching to the main thread.
     */
    @Volatile
    internal var threadRead: Job? = null

    /** Whether the WebViews should read through the account profile. A read running
     *  under the other choice is cancelled and tried again. */
    @Volatile
    private var wantAccount = false

    /**
     * Posts the start nudge and the cancellation stopLoading onto the main looper, where the
     * WebView is driven.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Created lazily by feed(), replaced when wantAccount differs from feedAccount, and destroyed
     * by close.
     */
    internal var feedView: WebView? = null

    /**
     * Profile the feed view was built with. It is compared with wantAccount to decide whether to
     * rebuild the view or cancel a running read.
     */
    @Volatile
    private var feedAccount = false
    internal var threadView: WebView? = null
    @Volatile
    private var threadAccount = false
    /**
     * Latest Loading started on each view. lastLoadOf hands it to timeout messages and to blank's
     * report.
     */
    private var feedLoad: Loading? = null
    private var threadLoad: Loading? = null

    /**
     * Address the feed view showed when blank parked it. The next load counts it as stale.
     */
    private var feedLeft: String? = null

    /** The bundled extractor script, read once from the assets. */
    private val script: String by lazy {
        // The full script text is embedded in every evaluate call. It only runs when the page does
        // not define window.__scrollitExtract yet.
        context.assets.open(SCRIPT_ASSET).bufferedReader().use { it.readText() }
    }

    /**
     * Only flips the wanted profile and cancels reads whose view was built under the other one.
     * The views are rebuilt lazily by feed() and thread() on the next read, and inLane turns the
     * cancellation into a retry. Setting the current value again does nothing.
     */
    fun useAccount(on: Boolean) {
        if (wantAccount == on) return
        wantAccount = on
        if (feedAccount != on) feedRead?.cancel()
        if (threadAccount != on) threadRead?.cancel()
    }

    /**
     * Run one read in a lane, up to [PROFILE_ATTEMPTS] times: a read cancelled by a
     * profile switch is tried again, anything else (a page, a failure, a cancellation
     * of the caller) is final and surfaces unchanged.
     */
    private suspend fun <T> inLane(lane: LaneOf, block: suspend () -> T): T {
        // With PROFILE_ATTEMPTS at 3, a call survives two profile switches. A third cancellation
        // of the read ends in the RedditException below.
        repeat(PROFILE_ATTEMPTS) {
            // The read runs as a child job that can be cancelled alone without cancelling the
            // caller; its Job is published before awaiting so useAccount can reach it.
            val attempt = coroutineScope(InLaneAttempt(lane, this@WebExtractor, block))
            // Attempt.Again falls through to the next repeat round.
            if (attempt is Attempt.Done) return attempt.value
        }
        // Reached only when every attempt was cancelled by a profile switch.
        throw RedditException(
            "How Scrollit reads Reddit changed during the read. Try again.")
    }

    internal fun feed(): WebView {
        // Reuses the view while its profile still matches. Otherwise it destroys the view and
        // clears all feed state tied to the old page.
        feedView?.let { if (feedAccount == wantAccount) return it; it.destroy() }
        loadedFeedUrl = null; stalledAt = 0; feedLeft = null
        feedAccount = wantAccount
        return create(feedAccount).also { feedView = it }
    }

    private fun thread(): WebView {
        // Same rule as feed(): a profile mismatch destroys the view and forgets its last address.
        threadView?.let { if (threadAccount == wantAccount) return it; it.destroy() }
        threadLeft = null
        threadAccount = wantAccount
        return create(threadAccount).also { threadView = it }
    }

    /**
     * Read a listing page into [want] posts starting at [offset], scrolling for more when
     * [grow] allows it.
     */
    suspend fun extractFeed(url: String, want: Int, reload: Boolean, offset: Int, grow: Boolean = true): Extracted =
        inLane(LaneOf.FEED) { readFeed(url, want, reload, offset, grow) }

    suspend fun extractCommunities(url: String): JSONObject =
        inLane(LaneOf.FEED) {
            // The feed view is shared with listing reads, so this runs in the FEED lane. Its blank
            // also clears loadedFeedUrl, so the next listing read loads its page afresh.
            withContext(Dispatchers.Main) { fetchCommunities(url) }
        }

    private suspend fun readFeed(url: String, want: Int, reload: Boolean, offset: Int, grow: Boolean): Extracted =
        withContext(Dispatchers.Main) {
            val view = feed()
            try {
                // The timeout covers loading, scrolling and the final read. On expiry the
                // TimeoutCancellationException branch below turns it into a RedditException.
                val extracted = withTimeout(FEED_TIMEOUT_MS) {
                    FeedRead(reload, this@WebExtractor, url, view, grow, want, offset)(this)
                }
                // Any result without ok set to true, including the error objects built by parse,
                // becomes a thrown failure.
                if (!extracted.json.optBoolean("ok")) throw failure(extracted.json, url)
                extracted
            } catch (e: TimeoutCancellationException) {
                Timeline.mark("browser " + which(view) + ": gave up waiting on the page")
                view.stopLoading()
                throw RedditException(tooLong(lastLoadOf(view)))
            } catch (e: CancellationException) {
                // Other cancellations, such as a profile switch or the caller's own, stop the page
                // and propagate so inLane can decide whether to retry.
                view.stopLoading(); throw e
            } finally {
                // Runs on every exit, so the view never stays on a loaded page between reads.
                blank(view)
            }
        }

    /**
     * The running feed read, set by inLane and cancelled by useAccount.
     */
    @Volatile
    internal var feedRead: Job? = null

    /**
     * Poll a loading page until it already holds [enough] of [of] (or [readyWith] once its
     * markup is parsed) and is the page asked for, answering before the page finishes.
     * Null once the page finished first.
     */
    internal suspend fun early(
        view: WebView, loading: Loading, of: String, enough: Int,
        expect: String?, readyWith: Int = 0
    ): JSONObject? {
        // The pause grows by half each round up to POLL_INTERVAL_MS: 100, 150, 225, 337, 400, then
        // 400 ms.
        var pause = FIRST_POLL_MS
        var polls = 0
        var last = -1
        while (!loading.finished.isCompleted) {
            val page = runScript(view, "count", of = of, brief = true)
            polls++
            val n = page.optInt("count"); val reading = if (page.optBoolean("ready")) n + 100000 else n
            if (reading != last) { last = reading
                Timeline.mark("browser " + which(view) + ": poll " + polls + " sees " + n + " " + of + (if (page.optBoolean("ready")) ", markup parsed" else ", still parsing") + (if (loading.answeredBy(page.optString("url"))) "" else ", not this page yet")) }
            // Answers only when the markup is parsed, the count meets enough (or readyWith when
            // one is given), the page matches expect, and the address belongs to this load rather
            // than a stale page.
            if (page.optBoolean("ok") && page.optBoolean("ready") && (n >= enough || (readyWith > 0 && n >= readyWith)) && answers(page, expect)
                && loading.answeredBy(page.optString("url"))) {
                Timeline.mark("browser " + which(view) + ": answered early with " + n + " " + of + " after " + polls + " polls")
                return page
            }
            // Waits for the pause or the finish, whichever comes first, so a finished page ends
            // the loop at once.
            withTimeoutOrNull(pause) { awaitEarlyFinished(loading) }
            pause = minOf(pause * 3 / 2, POLL_INTERVAL_MS)
        }
        Timeline.mark("browser " + which(view) + ": page finished before an early answer (" + polls + " polls)")
        return null
    }

    /** Which WebView a timeline line is about. */
    internal fun which(view: WebView) = if (view == feedView) "feed" else "thread"

    /** The page address without Reddit's host, cut short so it stays one line wide. */
    internal fun brief(url: String) =
        url.removePrefix("https://www.reddit.com").take(120)

    /** Whether the page is the one [expect] asks for; a page without an address counts. */
    private fun answers(result: JSONObject, expect: String?): Boolean {
        if (expect == null) return true
        val at = result.optString("url")
        // A substring match, so expect need only be part of the address.
        return at.isEmpty() || at.contains(expect)
    }

    /**
     * Wait up to a short budget for a document to show more than [before] of [of] (new
     * content appears asynchronously after a scroll), returning the count once it does,
     * or [before] if the document died or nothing arrived in time.
     */
    internal suspend fun awaitGrowth(view: WebView, before: Int, of: String = "listing"): Int {
        // With SCROLL_POLL_MS at 150 and SCROLL_SETTLE_MAX_MS at 1500, one scroll is checked about
        // ten times before it counts as a stall.
        val until = System.currentTimeMillis() + SCROLL_SETTLE_MAX_MS
        while (System.currentTimeMillis() < until) {
            delay(SCROLL_POLL_MS)
            val page = runScript(view, "count", of = of)
            if (page.optBoolean("fatal")) return before  // dead view: do not poll a corpse
            val grown = page.optInt("count")
            if (grown > before) return grown
        }
        return before
    }

    /** Log how far a feed read got when it came back short. */
    internal fun reportIfShort(result: JSONObject, want: Int, url: String, arrivedWith: Int, scrolls: Int) {
        // Only successful reads that came back with fewer than want posts and that carry page
        // metrics are logged.
        val total = result.optInt("total")
        if (!result.optBoolean("ok") || total >= want) return
        val page = result.optJSONObject("page") ?: return
        Timeline.mark("browser feed: stopped at " + total + " of " + want + " posts | url: " + brief(url) + " | first read: " + arrivedWith + " | scrolls: " + scrolls + " | viewport: " + page.optInt("viewportWidth") + "x" + page.optInt("viewportHeight") + " | scrollHeight: " + page.optInt("scrollHeight") + " | layout: " + result.optString("layout"))
    }

    /** Read the finished page: a refused load (status 400 and up) is read once as it
     *  stands, anything else through [firstResult]. */
    internal suspend fun afterFinish(
        view: WebView, loading: Loading?, what: String,
        of: String = "listing", expect: String? = null
    ): JSONObject {
        // Without a Loading, or without a main-frame HTTP error, the status counts as 0 and the
        // read goes through firstResult.
        val status = loading?.status ?: 0
        if (status < 400) return firstResult(view, what, of, expect)
        // A refused page is read once, without polling or an expect check.
        val result = runScript(view, what, of = of)
        Timeline.mark("browser " + which(view) + ": refused with " + status + "; " + (if (result.optBoolean("ok")) "readable anyway" else "nothing to read"))
        return result
    }

    /**
     * Ask the page until it answers for [expect], fails for good, or the first-read budget
     * runs out. A readable page that is still the previous post is reported as such.
     */
    private suspend fun firstResult(
        view: WebView, what: String,
        of: String = "listing", expect: String? = null
    ): JSONObject {
        // Example: pauses of 100, 150, 225, 337 and 400 ms, then 400 ms each, fill the 6 s budget.
        val deadline = System.currentTimeMillis() + FIRST_READ_BUDGET_MS
        var pause = FIRST_POLL_MS
        while (true) {
            // The last try before the deadline asks for the full answer, not a brief one.
            val last = deadline - System.currentTimeMillis() <= pause
            val result = runScript(view, what, of = of, brief = !last)
            // A readable answer for the wrong page is retried, since the view can still hold the
            // previous document. If the last try shows it too, the loop ends with the error object
            // below.
            if (result.optBoolean("ok") && !answers(result, expect)) {
                if (last) break
            } else if (result.optBoolean("ok") || result.optBoolean("fatal") || last) {
                return result
            }
            delay(pause)
            pause = minOf(pause * 3 / 2, POLL_INTERVAL_MS)
        }
        return JSONObject().put("ok", false).put("error", "The page was still showing the previous post.")
    }

    /**
     * Read a thread page into [want] comments (no more than [expected] when that is
     * known), within [timeoutMs] or [THREAD_TIMEOUT_MS].
     */
    suspend fun extractThread(
        url: String, want: Int, timeoutMs: Long? = null, expected: Int = 0,
        expect: String? = null, onPartial: (suspend (JSONObject) -> Unit)? = null
    ): JSONObject =
        inLane(LaneOf.THREAD) { readThread(url, want, timeoutMs, expected, expect, onPartial) }

    private suspend fun readThread(
        url: String, want: Int, timeoutMs: Long?, expected: Int,
        expect: String?, onPartial: (suspend (JSONObject) -> Unit)?
    ): JSONObject = withContext(Dispatchers.Main) {
        val view = thread()
        // Example: want 200 with expected 40 lets early answer at 40 comments. An expected of 0
        // means unknown and keeps want.
        val budget = if (expected > 0) minOf(want, expected) else want
        try {
            val result = withTimeout(timeoutMs ?: THREAD_TIMEOUT_MS) { readThreadPage(view, url, budget, expect, onPartial) }
            // Same failure, timeout and cancellation handling as readFeed, with the longer thread
            // timeout.
            if (!result.optBoolean("ok")) throw failure(result, url)
            result
        } catch (e: TimeoutCancellationException) {
            Timeline.mark("browser " + which(view) + ": gave up waiting on the page")
            view.stopLoading()
            throw RedditException(tooLong(lastLoadOf(view)))
        } catch (e: CancellationException) {
            view.stopLoading(); throw e
        } finally {
            blank(view)
        }
    }

    /**
     * Leave the page: remember where the view was, report what the load left unfetched,
     * and show a blank page.
     */
    internal fun blank(view: WebView) {
        // Only the two current views are blanked. A view that is neither returns untouched, and
        // nothing is recorded for it.
        when (view) {
            // Blanking the feed also drops loadedFeedUrl and stalledAt, since the view no longer
            // shows that page.
            feedView -> { feedLeft = view.url; loadedFeedUrl = null; stalledAt = 0 }
            threadView -> threadLeft = view.url
            else -> return
        }
        lastLoadOf(view)?.let { loading ->
            val skipped = loading.skipped.get()
            if (skipped > 0) Timeline.mark("browser " + which(view) + ": left " + skipped + " requests unfetched (analytics, media, ads)")
        }
        view.stopLoading()
        view.loadUrl(BLANK)
    }

    /** The last load started on this view. */
    private fun lastLoadOf(view: WebView) =
        if (view == feedView) feedLoad else threadLoad

    /** Did any page arrive at all, and did it shake its fist first. */
    private fun tooLong(loading: Loading?): String =
        tooLongMessage(loading?.documents?.isNotEmpty() == true, loading?.challenged == true)

    fun close() {
        // Destroys both views and forgets all per-page state. A later read builds fresh views
        // through feed() and thread().
        feedView?.destroy(); threadView?.destroy()
        feedView = null; threadView = null
        loadedFeedUrl = null; stalledAt = 0; feedLeft = null; threadLeft = null
        feedLoad = null; threadLoad = null
    }

    /** Lays the view out at a phone-sized viewport, as it is never attached to a window. */
    internal fun size(view: WebView) {
        // Exact measure specs fix the layout at 1080 by 1920 pixels, so scroll height and viewport
        // size have values the page script can report.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(VIEWPORT_WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(VIEWPORT_HEIGHT, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT)
    }

    private fun create(account: Boolean): WebView {
        val view = WebView(context)
        // Only account views get the reader profile. Other views keep the WebView default.
        if (account) WebProfiles.attach(view, WebJar.READER_ACCOUNT)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        // Images are neither loaded automatically nor fetched over the network.
        view.settings.loadsImagesAutomatically = false
        view.settings.blockNetworkImage = true
        size(view)
        return view
    }

    /** Start loading [url] and return once the new document has started. */
    internal suspend fun load(view: WebView, url: String): Loading {
        // Registered as the view's latest load before anything starts, so timeouts and blank
        // report on this load.
        val loading = Loading()
        if (view == feedView) feedLoad = loading else threadLoad = loading
        // Addresses the view showed before: their late callbacks do not speak for this load.
        val stale = setOfNotNull(view.url, if (view == feedView) feedLeft else threadLeft)
        // Resumes on the first onPageStarted or onPageFinished for a non-stale address. The
        // isActive checks keep a second callback from resuming twice.
        suspendCancellableCoroutine<Unit> { cont ->
            view.webViewClient = LoadPageClient(url, cont, view, stale, loading, this@WebExtractor)
            Timeline.mark("browser " + which(view) + ": load " + brief(url))
            view.stopLoading()
            view.loadUrl(url)
            // Nothing started within the grace period: ask for the page again.
            val nudge = NudgeTask(cont, loading, view, this@WebExtractor, url)
            mainHandler.postDelayed(nudge, START_GRACE_MS)
            // On cancellation the nudge is dropped, and stopLoading is posted rather than called
            // because this handler may run off the main thread.
            cont.invokeOnCancellation {
                mainHandler.removeCallbacks(nudge)
                mainHandler.post(StopLoadingTask(view, this@WebExtractor))
            }
        }
        return loading
    }

    /** The error a failed read surfaces: a wall, a script failure, a refusal, or the page's own words. */
    internal fun failure(result: JSONObject, url: String): RedditException {
        // Checked in order, and the first helper that recognizes the result wins. Only a status
        // that refusalFor maps is logged to ErrorLog.
        wallFailure(result)?.let { return it }
        scriptFailure(result, url)?.let { return it }
        val status = result.optInt(HTTP_STATUS)
        val refusal = refusalFor(status)
            ?: return RedditException(explainFailure(result), result.optBoolean("fatal"))
        ErrorLog.record("browser", "Page refused with " + status, refusal, "url: " + url)
        return refusal
    }

    /**
     * Run the bundled extractor with [what] in the live DOM, installing it first when the
     * page does not have it yet. Null when the page does not answer within [within].
     */
    private suspend fun evaluate(
        view: WebView, what: String, offset: Int, of: String, brief: Boolean,
        within: Long = SCRIPT_ANSWER_MS
    ): String? {
        // JSONObject.quote escapes the string arguments as JavaScript literals. offset and brief
        // are inserted as bare number and boolean.
        val call = "if(!window.__scrollitExtract){" + script + "}window.__scrollitExtract(" +
            JSONObject.quote(what) + ",{offset:" + offset + ",of:" + JSONObject.quote(of) + ",brief:" + brief + "});"
        // answered records whether the callback fired at all, so only a real timeout is logged.
        val answered = Ref.BooleanRef()
        val raw = withTimeoutOrNull(within) { evaluateRaw(view, call, answered) }
        if (!answered.element) {
            // Integer division logs 3000 ms as 3s.
            Timeline.mark("browser " + which(view) + ": the page did not answer " + what + " within " + within / 1000 + "s")
        }
        return raw
    }

    internal suspend fun runScript(
        view: WebView, what: String, offset: Int = 0,
        of: String = "listing", brief: Boolean = false
    ): JSONObject =
        parse(unwrap(evaluate(view, what, offset, of, brief)))

    /** A full listing read: a longer wait for the answer, parsed off the main thread. */
    internal suspend fun readLarge(view: WebView, what: String, offset: Int = 0): Extracted {
        val raw = evaluate(view, what, offset, "listing", false, LARGE_ANSWER_MS)
        // evaluate runs on the caller's main-thread context. Parsing a large listing moves to
        // Default so the main thread is not held.
        return withContext(Dispatchers.Default) { LargeAnswerParse(this@WebExtractor, raw.orEmpty())(this) }
    }

    /** The string the page's JSON-encoded answer holds, or null. */
    internal fun unwrap(raw: String?): String? =
        runCatching { JSONTokener(raw ?: "").nextValue() }.getOrNull() as? String

    /**
     * evaluateJavascript hands back the script's return value JSON-encoded. unwrap decodes that
     * outer string, and this reads the object inside. Both failure cases return an object without
     * ok, which callers treat as failed.
     */
    internal fun parse(body: String?): JSONObject {
        if (body == null) return JSONObject().put("error", "The page returned nothing.")
        return runCatching { JSONObject(body) }
            .getOrElse { JSONObject().put("error", "The page returned something unreadable.") }
    }

    /**
     * Outcome of one inLane round: Again asks for another try, and Done carries the value out of
     * coroutineScope.
     */
    internal sealed class Attempt<out T> {
        object Again : Attempt<Nothing>()
        class Done<T>(val value: T) : Attempt<T>()
    }

    /**
     * Per-load record filled by the WebViewClient callbacks and read by polls, timeouts and blank.
     * A new one is made for every load, so an older page's data never mixes in.
     */
    internal class Loading {
        var status = 0
        var statusFor: String? = null
        val finished = CompletableDeferred<Unit>()
        val documents = mutableSetOf<String>()
        var committed = false
        var challenged = false
        val skipped = AtomicInteger()

        /**
         * Before commit, only addresses this load started count. After commit, any address does.
         */
        fun answeredBy(at: String) = committed || at in documents
    }

    /**
     * FEED_STALL_LIMIT and STALL_LIMIT count scrolls that brought no new posts. Timeouts and
     * pauses are in milliseconds, and the viewport sizes are in pixels.
     */
    internal companion object {
        const val BLANK = "about:blank"
        const val FEED_STALL_LIMIT = 1
        const val FEED_TIMEOUT_MS = 20_000L
        const val FIRST_POLL_MS = 100L
        const val FIRST_READ_BUDGET_MS = 6_000L
        const val HTTP_STATUS = "httpStatus"
        const val LARGE_ANSWER_MS = 10_000L
        const val POLL_INTERVAL_MS = 400L
        const val PROFILE_ATTEMPTS = 3
        const val SCRIPT_ANSWER_MS = 3_000L
        const val SCRIPT_ASSET = "reddit-extract.js"
        const val SCROLL_POLL_MS = 150L
        const val SCROLL_SETTLE_MAX_MS = 1_500L
        const val SCROLL_TO_END = "window.scrollTo(0, document.body.scrollHeight);"
        const val STALL_LIMIT = 2
        const val START_GRACE_MS = 5_000L
        const val THREAD_TIMEOUT_MS = 45_000L
        const val VIEWPORT_HEIGHT = 1920
        const val VIEWPORT_WIDTH = 1080
    }
}
