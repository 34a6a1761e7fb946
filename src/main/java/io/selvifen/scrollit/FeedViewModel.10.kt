/*
 * Downloads posts for offline reading in two ways: a background trickle that runs once a second,
 * and a manual batch started by the user. Each round gathers the current settings, network, reader
 * and storage state and passes them to a decision function ([trickleStep] or [downloadNowStep]),
 * which returns STOP, WAIT or START. START fetches the next target post or, when none is left,
 * loads another page. The trickle skips every round while the manual batch's job is active, and
 * only the manual batch publishes progress through _progress.
 */
package io.selvifen.scrollit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.selvifen.scrollit.data.ContentGate
import io.selvifen.scrollit.data.DownloadProgress
import io.selvifen.scrollit.data.DownloadStep
import io.selvifen.scrollit.data.NetworkKind
import io.selvifen.scrollit.data.Pacer
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.ReaderJar
import io.selvifen.scrollit.data.downloadAllowed
import io.selvifen.scrollit.data.downloadNowStep
import io.selvifen.scrollit.data.refusedSince
import io.selvifen.scrollit.data.trickleStep
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class FeedViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = Prefs(application)

    /** The reading stack: the session's posts, their resume cursor, and how the last page ended. */
    val stack = ReadingStack()
    // Pager-URL pacing; the trickle checks its budget before each round.
    private val pagePacer = Pacer()

    /**
     * Seeded once from the network kind at construction; the trickle and the batch read it on
     * every round.
     */
    private val network = MutableStateFlow(currentNetworkKind(application))
    private val _state = MutableStateFlow(FeedState(posts = stack.items))
    /**
     * While false, every trickle round is skipped.
     */
    private var started = false
    private val contentReady = ContentGate()
    // Progress of the manual download batch; null when no batch is shown.
    private val _progress = MutableStateFlow<DownloadProgress?>(null)
    private var downloadJob: Job? = null
    private var trickleJob: Job? = null
    // While set, downloadNow() does not start a batch.
    private var deleting = false
    // Reader reads in progress; background downloads hold back while it is above zero.
    private val readerReads = MutableStateFlow(0)
    // Refusal count when this view model was created; the trickle looks at refusals since then.
    private val refusalsAtOpen = stack.refusals

    /** The next post to download, how far the batch is, and whether the feed can still grow. */
    private class Target(
        val next: Post?,
        val done: Int,
        val total: Int,
        val feedCanGrow: Boolean,
    )

    /**
     * Keeps the background trickle running: once a second, while the feed is open, no manual
     * download is active and the feed is online, it asks [trickleStep] whether to download the
     * next post, wait, or stop.
     */
    private fun runTrickle() {
        /**
         * A second call while the loop is alive does nothing, so at most one trickle runs at a
         * time.
         */
        if (trickleJob?.isActive == true) return
        trickleJob = viewModelScope.launch {
            while (true) {
                // The delay comes first, so a skipped round or a `continue` still waits a second
                // before the next check.
                delay(1_000)
                val active = downloadJob
                // A round is skipped entirely while a manual batch is active or the feed is marked
                // offline.
                if (started && contentReady.isOpen() && (active == null || !active.isActive) &&
                    !_state.value.offline
                ) {
                    // With settings not loaded yet, the round is skipped rather than using
                    // defaults.
                    val settings = _state.value.settings ?: continue
                    val target = nextTarget(settings)
                    // The arguments are positional booleans and numbers, so their order must match
                    // [trickleStep]'s parameters.
                    when (trickleStep(
                        settings.offlineMode,
                        readerReads.value > 0,
                        refusedSince(stack.refusals, refusalsAtOpen),
                        settings.browserSource &&
                            downloadAllowed(network.value, settings.offlineMobileData),
                        pagePacer.hasBudgetFor(6),
                        target.next != null || target.feedCanGrow,
                        readerIdleMs(),
                        !AppForeground.inFront.value || ReaderJar.inUse.value > 0,
                        sourceLive(),
                    )) {
                        // Ending the coroutine leaves trickleJob inactive, so a later runTrickle()
                        // can start a new loop.
                        DownloadStep.STOP -> return@launch
                        DownloadStep.WAIT -> {}
                        // Without storage room a START round does nothing and the loop simply
                        // tries again a second later.
                        DownloadStep.START -> if (hasRoom(settings)) {
                            val next = target.next
                            // The trickle passes offScreenYields = true, while the manual batch
                            // passes false.
                            if (next != null) fetchYielding(settings, next, offScreenYields = true)
                            else loadMore()
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a manual download batch that keeps fetching the next posts, publishing its progress
     * and the reason it is waiting or stopped, until [downloadNowStep] says to stop.
     */
    fun downloadNow() {
        // Only one batch at a time, and none while a delete is in progress.
        if (downloadJob?.isActive == true || deleting) return
        val job = viewModelScope.launch {
            // The placeholder total is only seen if the first round breaks out before publishing,
            // for example 0 of 100 with "Offline".
            var progress = DownloadProgress(done = 0, total = 100) // refined on the first round
            while (true) {
                // Falls back to the first stored settings when the state has none yet.
                val settings = _state.value.settings ?: prefs.settings.first()
                if (!settings.browserSource) {
                    progress = progress.copy(
                        message = "Needs \"Load full pages\" on", finished = true,
                    )
                    break
                }
                if (!sourceLive()) {
                    progress = progress.copy(
                        message = "Nothing to keep: this feed is coming through the lighter feeds",
                        finished = true,
                    )
                    break
                }
                // Stops only when both the feed state and the network report offline.
                if (_state.value.offline && network.value == NetworkKind.NONE) {
                    progress = progress.copy(message = "Offline", finished = true)
                    break
                }
                val target = nextTarget(settings)
                val room = hasRoom(settings)
                val online = downloadAllowed(network.value, settings.offlineMobileData)
                val readerOpen = ReaderJar.inUse.value > 0
                // A feed that can still grow has no known end, so the bar counts against 100. For
                // example, total 12 with feedCanGrow shows done of 100.
                val total = if (target.feedCanGrow) 100 else target.total
                val willScrape =
                    room && (target.next != null || target.feedCanGrow)
                // The first matching case wins, so a full store hides every other reason.
                val reason = when {
                    !room -> "Storage limit reached"
                    // Nothing was kept yet, there are posts, and none can be fetched: for example,
                    // done 0 and total 5 with no next post.
                    !willScrape && target.done == 0 && target.total > 0 ->
                        "Nothing to keep: this feed is coming through the lighter feeds"
                    !willScrape && target.total == 0 -> "Nothing left to download"
                    readerOpen -> "Paused while a sign-in page is open"
                    !online && network.value == NetworkKind.METERED -> "Waiting for Wi-Fi"
                    !online -> "Waiting for a connection"
                    else -> null
                }
                // Each round replaces the progress, with a null reason when nothing is blocking.
                progress = DownloadProgress(target.done, total, reason)
                _progress.value = progress
                when (
                    downloadNowStep(
                        readerReads.value > 0,
                        online,
                        willScrape,
                        readerOpen,
                        sourceLive(),
                    )
                ) {
                    // Returning here skips the final assignment after the loop, so finished is set
                    // at this point instead.
                    DownloadStep.STOP -> {
                        _progress.value = progress.copy(finished = true)
                        return@launch
                    }
                    DownloadStep.WAIT -> delay(1_000)
                    DownloadStep.START -> {
                        val step = target.next
                        // After a post fetch the next round starts at once, while loading more
                        // pages waits a second.
                        if (step != null) fetchYielding(settings, step, offScreenYields = false)
                        else {
                            loadMore()
                            delay(1_000)
                        }
                    }
                }
            }
            // Reached only through one of the break paths above.
            _progress.value = progress.copy(finished = true)
        }
        downloadJob = job
        // Runs once the job completes for any reason, including cancelDownload().
        job.invokeOnCompletion {
            viewModelScope.launch {
                downloadNowEnded(this@FeedViewModel)
            }
        }
    }

    /** Cancels the running download and clears its progress. */
    fun cancelDownload() {
        // Clearing the progress hides the batch. The completion handler still calls
        // downloadNowEnded.
        downloadJob?.cancel()
        _progress.value = null
    }
}
