/*
 * Holds the feed screen's state and exposes it to the UI as read-only StateFlows, each backed by a
 * private MutableStateFlow that only this class writes. Community searches go through the stack's
 * browser source, which is used only when "Load full pages" is on. Their results go to
 * communitySearch and are also remembered for knownSubreddits. Votes are written through prefs
 * rather than kept here. A count of open reads records when the reader last went idle. stateReport
 * gathers settings, pacers, network and timeline into text that exportErrors attaches to the error
 * log.
 */
package io.selvifen.scrollit

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.selvifen.scrollit.data.CommunitySearch
import io.selvifen.scrollit.data.ErrorLog
import io.selvifen.scrollit.data.LoggedError
import io.selvifen.scrollit.data.NetworkKind
import io.selvifen.scrollit.data.Pacer
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.RedditException
import io.selvifen.scrollit.data.Settings
import io.selvifen.scrollit.data.Timeline
import io.selvifen.scrollit.data.Vote
import io.selvifen.scrollit.data.WebProfiles
import io.selvifen.scrollit.data.requestedSubreddits
import io.selvifen.scrollit.data.shouldShow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

class FeedViewModel(application: Application) : AndroidViewModel(application) {
    internal val stack: ReadingStack
    /** Paces page loads; feed refreshes have their own pacer in [stack]. */
    private val pagePacer = Pacer()
    internal val prefs = Prefs(application)
    internal val network: MutableStateFlow<NetworkKind>

    private val _state = MutableStateFlow(FeedState())
    val state: StateFlow<FeedState> = _state
    private val _message = MutableStateFlow("")
    val message: StateFlow<String> = _message
    /** Whether the reader session is signed in. */
    private val _accountSignedIn: MutableStateFlow<Boolean>
    val accountSignedIn: StateFlow<Boolean> = _accountSignedIn
    /**
     * Passed to shouldShow as the set of already-seen items, so hideRead can drop them; starts
     * empty.
     */
    private var seen: Set<String> = emptySet()
    /**
     * The running community search, kept so a new query can cancel it before it writes a result
     * over the newer one.
     */
    private var communityJob: kotlinx.coroutines.Job? = null
    private val _communitySearch = MutableStateFlow(CommunitySearch())
    val communitySearch: StateFlow<CommunitySearch> = _communitySearch
    /** Every community a search has found this session. */
    private val foundCommunities = LinkedHashSet<String>()

    val offline: StateFlow<OfflineState>

    /** Everything the user has voted on, keyed by post name. */
    val votes: StateFlow<Map<String, Vote>>
    val errors: StateFlow<List<LoggedError>>
    val waiting: StateFlow<String>
    val commentsWaiting: StateFlow<String>

    /**
     * Milliseconds after start until the first post appeared; null until recorded, which the
     * report prints through secondsOrNot.
     */
    private var firstFromCacheMs: Long? = null
    private var firstLiveMs: Long? = null
    /** Open reads counted, not flagged — several can happen at once. */
    internal val readerReads = MutableStateFlow(0)

    /** When the last open read ended. */
    @Volatile
    private var readerIdleSince = 0L

    private fun readStarted() {
        readerReads.update { it + 1 }
    }

    /**
     * Closes one read; only the close that brings the count to zero stamps the idle time.
     */
    private fun readEnded() {
        // updateAndGet does the decrement and returns the new value in one atomic step, so two
        // reads ending together can't both miss zero. The clamp keeps an unmatched end from going
        // negative. Example: with 2 open, the first end leaves 1 and stamps nothing; the second
        // leaves 0 and sets readerIdleSince.
        if (readerReads.updateAndGet { (it - 1).coerceAtLeast(0) } == 0) readerIdleSince = SystemClock.elapsedRealtime()
    }

    /**
     * Every community worth offering to pin: what's pinned, what the feed asks
     * for, what's on screen, and everything searched since. Deduplicated
     * case-insensitively, pinned first.
     */
    fun knownSubreddits(): List<String> {
        val s = _state.value
        val out = buildList {
            addAll(s.settings?.pinned.orEmpty())
            s.settings?.subreddit?.let { addAll(requestedSubreddits(it)) }
            for (p in s.posts) add(p.subreddit)
            addAll(foundCommunities)
        }.filter { it.isNotBlank() }
        val seen = HashSet<String>()
        // seen.add is false for a repeat, so the first spelling wins. Example: pinned "Android"
        // and a post's "android" leave only "Android".
        return out.filter { seen.add(it.lowercase()) }
    }

    /** Search Reddit's own pages for matching communities, through the stack's
     *  browser source. Needs full pages to be on. */
    fun searchCommunities(query: String) {
        val q = query.trim()
        // An all-blank query does nothing and leaves the previous search state on screen.
        if (q.isEmpty()) return
        // Cancelled even when the search below is refused, so a stale result can't replace the
        // refusal message.
        communityJob?.cancel()
        // With settings not yet read the check is skipped and the search goes ahead.
        _state.value.settings?.let {
            if (!it.browserSource) {
                _communitySearch.value = CommunitySearch(
                    q,
                    error = "Search reads Reddit's own pages, and \"Load full pages\" is off.",
                )
                return
            }
        }
        _communitySearch.value = CommunitySearch(q, loading = true)
        communityJob = viewModelScope.launch {
            try {
                // Found names are added to foundCommunities before being shown, so they stay
                // offered by knownSubreddits after later searches.
                stack.browserSource.searchSubreddits(q).also { foundCommunities.addAll(it) }.let {
                    _communitySearch.value = CommunitySearch(q, results = it)
                }
            } catch (e: CancellationException) {
                // Rethrown so the cancel from a newer search ends this coroutine quietly instead
                // of being logged as a failure.
                throw e
            } catch (e: RedditException) {
                ErrorLog.record("search", "Community search failed", e, "query: $q")
                // Reddit's own message is shown when it has one.
                _communitySearch.value =
                    CommunitySearch(q, error = e.message ?: "Reddit didn't answer the search.")
            } catch (e: Exception) {
                ErrorLog.record("search", "Community search failed", e, "query: $q")
                // Any other failure, such as no connection, is worded by reachFailure.
                _communitySearch.value = CommunitySearch(q, error = reachFailure(e))
            }
        }
    }

    private fun hiddenFromFeed(post: Post): Boolean {
        // Before settings are read nothing is hidden.
        val s = _state.value.settings ?: return false
        return !shouldShow(post, s.hideNsfw, s.hideRead, seen, s.hideAutoModerator)
    }

    fun vote(name: String, button: Vote) {
        if (name.isBlank()) return
        // The next vote is worked out from the stored vote, or NONE if there is none, and the
        // button pressed. Only the result is persisted.
        val next = (votes.value[name] ?: Vote.NONE).press(button)
        viewModelScope.launch { prefs.setVote(name, next) }
    }

    fun clearVotes() {
        viewModelScope.launch {
            prefs.clearVotes()
            _message.value = "Votes cleared."
        }
    }

    /** The error log and a state report as one shareable block. */
    fun exportErrors(): String =
        ErrorLog.get()?.export("1.0.0 (build 214) (release)", stateReport()).orEmpty()

    /** How the app was reading, for error exports. */
    private fun stateReport(): String {
        // Until settings load, the report is this single line.
        val s = _state.value.settings ?: return "settings not read yet"
        val t = _state.value
        return buildString {
            appendLine("reading via: ${sourceNow(s)}")
            appendLine("page source: ${stack.fallback.status()}")
            appendLine(
                "page pacer: gap ${pagePacer.gapMs}ms, ${pagePacer.refusals} refusals · " +
                    "feeds pacer: gap ${stack.rssPacer.gapMs}ms, ${stack.rssPacer.refusals} refusals",
            )
            appendLine("network: ${network.value} · cookie profiles: ${if (WebProfiles.separated) "yes" else "no"}")
            appendLine(
                "signed-in reading: ${s.readerSignIn}" +
                    if (s.signedInReader) {
                        if (_accountSignedIn.value) " (session)" else " (no session)"
                    } else {
                        ""
                    },
            )
            appendLine("offline: ${s.offlineMode}, mobile data ${s.offlineMobileData}, budget ${s.offlineBudgetMb}MB, showing ${if (t.offline) "downloads" else "live"}")
            appendLine("settings: full pages ${s.browserSource}, hide read ${s.hideRead}, hide NSFW ${s.hideNsfw}, comments by hand ${s.manualComments}, AutoModerator hidden ${s.hideAutoModerator}")
            appendLine("${feedContext(s)} · ${s.pinned.size} pinned · ${t.posts.size} posts on screen")
            appendLine("first post: from cache ${secondsOrNot(firstFromCacheMs)}, live ${secondsOrNot(firstLiveMs)} after start")
            appendLine("feed state: loading ${t.loading}, more ${t.loadingMore}, ended ${t.endReached}, error ${t.error ?: "none"}")
            appendLine()
            appendLine("timeline (this run of the app, seconds since it started, newest last):")
            for (line in Timeline.recentLines()) appendLine("  $line")
        }
    }

    companion object {
        /** Whether a settings change touches what offline downloading depends on. */
        internal fun offlineScheduleChanged(old: Settings, new: Settings): Boolean =
            old.offlineMode != new.offlineMode ||
                old.offlineMobileData != new.offlineMobileData ||
                old.browserSource != new.browserSource
    }

}
