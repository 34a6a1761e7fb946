/*
 * Holds the feed screen's state in a StateFlow and links preference changes to the offline
 * download work of a ReadingStack. On creation one coroutine starts the stack, seeds state from
 * stored settings and then watches settings, calling applyOffline when the feed source changes or
 * no trickle is active. A second coroutine calls loadFresh and then startHeartbeat. Setters write
 * preferences asynchronously, so the settings collector reacts to them rather than the setter
 * itself. deleteDownloads raises a deleting flag that stops applyOffline from setting a keep rule
 * or starting the trickle until the store is cleared.
 */
package io.selvifen.scrollit

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.selvifen.scrollit.data.DownloadProgress
import io.selvifen.scrollit.data.Downloader
import io.selvifen.scrollit.data.OfflineMode
import io.selvifen.scrollit.data.OfflineStore
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.Settings
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Snapshot the screen renders; settings and colorMask stay null until the init coroutine has read
 * preferences.
 */
data class FeedState(
    val posts: List<RedditPost> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val endReached: Boolean = false,
    val settings: Settings? = null,
    val colorMask: Set<String>? = null,
    val hiddenFlairSubs: Set<String> = emptySet(),
    val offline: Boolean = false,
)

class FeedViewModel private constructor(
    app: Application,
    private val stack: ReadingStack,
) : AndroidViewModel(app) {

    constructor(app: Application) : this(app, ReadingStack(app))

    private val prefs = Prefs(app)
    private val store = stack.store

    private val _state = MutableStateFlow(FeedState())
    val state: StateFlow<FeedState> = _state.asStateFlow()

    /**
     * True only inside deleteDownloads, so a settings emission during a delete cannot set a keep
     * rule or start the trickle.
     */
    private var deleting = false
    private var downloadJob: Job? = null
    private var trickleJob: Job? = null

    /**
     * Volatile so a write on one thread is seen by readerIdleMs on another.
     */
    @Volatile
    private var readerIdleSince = 0L
    private val readerReads = MutableStateFlow(0)

    private val _progress = MutableStateFlow<DownloadProgress?>(null)
    private val _message = MutableStateFlow<String?>(null)

    /** Post ids dropped by the offline budget. */
    private val skipped = HashSet<String>()
    private var seen: Set<String> = emptySet()

    init {
        viewModelScope.launch {
            stack.start()
            val settings = prefs.settings.first()
            // Replaces the whole state, so any earlier fields return to defaults; a hide-flair
            // entry "pics::x" yields "pics", while "::x" gives a blank prefix and is dropped.
            _state.value = FeedState(
                settings = settings,
                colorMask = prefs.getColorMask(),
                hiddenFlairSubs = prefs.getHideFlair()
                    .mapNotNull { it.substringBefore("::").takeIf(String::isNotBlank) }
                    .toSet(),
            )
            // Launched only after the state above is set, so the first emission finds non-null
            // prior settings equal to itself and reaches applyOffline only because trickleJob is
            // still null.
            viewModelScope.launch {
                prefs.settings.collect { updated ->
                    val prior = _state.value.settings
                    // With no prior settings there is no baseline, so nothing counts as changed; a
                    // set scrollToTop on the prior settings always counts.
                    val sourceChanged = prior != null && (
                        prior.subreddit != updated.subreddit ||
                        prior.sourceType != updated.sourceType ||
                        prior.sort != updated.sort ||
                        prior.nsfw != updated.nsfw ||
                        prior.currentId != updated.currentId ||
                        prior.scrollToTop
                    )
                    _state.value = _state.value.copy(settings = updated)
                    if (sourceChanged || trickleJob == null || trickleJob?.isActive != true) {
                        applyOffline(updated)
                    }
                }
            }
        }
        viewModelScope.launch {
            loadFresh()
            startHeartbeat()
        }
    }

    fun reloadColorMask() {
        _state.value = _state.value.copy(colorMask = prefs.getColorMask())
    }

    fun setCommentsSplit(value: Float): Job =
        viewModelScope.launch { prefs.setCommentsSplit(value) }

    fun setSkipVideos(skip: Boolean) {
        viewModelScope.launch { prefs.setSkipVideos(skip) }
    }

    fun setStealthMode(stealth: Boolean) {
        viewModelScope.launch { prefs.setStealthMode(stealth) }
        // The fallback switches at once, while the preference write finishes later.
        stack.fallback.setStealth(stealth)
    }

    // ---- Pacing guardrails + offline store -----------------------------------

    fun setOfflineMode(value: OfflineMode): Job = viewModelScope.launch { prefs.setOfflineMode(value) }
    fun setOfflineMobileData(value: Boolean): Job = viewModelScope.launch { prefs.setOfflineMobileData(value) }
    fun setOfflineVideos(value: Boolean): Job = viewModelScope.launch { prefs.setOfflineVideos(value) }
    fun setOfflineDeleteRead(value: Boolean): Job = viewModelScope.launch { prefs.setOfflineDeleteRead(value) }

    fun setOfflineBudgetMb(value: Int): Job =
        viewModelScope.launch {
            // The budget is given in MB and turned into bytes, so 500 becomes 524,288,000; ids the
            // store drops are added to skipped.
            prefs.setOfflineBudgetMb(value)
            val settings = prefs.settings.first()
            skipped += store.enforceBudget(
                value * 1024L * 1024L, sittingKey(settings), HashSet(seen),
            ).dropped
        }

    /**
     * Flush everything downloaded: cancel in-flight work, drop the store,
     * forget which posts were skipped.
     */
    fun deleteDownloads(): Job =
        viewModelScope.launch {
            deleting = true
            try {
                _progress.value = null
                // Jobs are cancelled and joined before the store is cleared, so they have stopped
                // when it is emptied.
                downloadJob?.cancelAndJoin()
                trickleJob?.cancelAndJoin()
                stack.downloader.cancelAll()
                store.clear()
                skipped.clear()
                _message.value = "Downloads deleted."
            } finally {
                // Reset in finally so a cancelled delete does not leave applyOffline blocked.
                deleting = false
            }
            // Runs after the flag is cleared, so the keep rule and trickle can start again under
            // the current settings.
            _state.value.settings?.let { applyOffline(it) }
        }

    private fun sittingKey(s: Settings) = OfflineStore.sittingKey(s.subreddit, s.sortEnum, s.timeRangeEnum)

    /**
     * React to guardrail settings: start/stop this sitting's trickle and set
     * the keep rule.
     */
    private fun applyOffline(settings: Settings) {
        // Offline work needs both a mode other than OFF and a browser source.
        val enabled = settings.offlineMode != OfflineMode.OFF && settings.browserSource
        // Keep downloads only while the feed is not already served offline.
        val keep = enabled && !_state.value.offline
        stack.downloader.setKeeping(
            if (keep && !deleting) Downloader.Keeping(sittingKey(settings), settings)
            else null
        )
        if (!enabled || deleting) {
            trickleJob?.cancel()
        } else {
            runTrickle()
        }
    }

    private fun sourceLive(): Boolean = stack.fallback.primaryLive

    /**
     * Counts as zero while any read is recorded; otherwise it is the time since readerIdleSince,
     * for example 90,000 − 60,000 = 30,000 ms.
     */
    private fun readerIdleMs(): Long =
        if (readerReads.value > 0) 0L else SystemClock.elapsedRealtime() - readerIdleSince
}
