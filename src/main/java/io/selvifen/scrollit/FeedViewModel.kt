/*
 * FeedViewModel is an AndroidViewModel that keeps a feed screen's state in coroutine flows.
 * Private or internal MutableStateFlows hold each value, and asStateFlow exposes read-only views
 * for observers. Nullable Job fields hold handles for loading, opening, downloading, trickling,
 * seen-flushing and community-search coroutines. The companion object holds tuning constants and a
 * pure settings comparison.
 */
package io.selvifen.scrollit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.selvifen.scrollit.data.CombinedFeed
import io.selvifen.scrollit.data.CommunitySearch
import io.selvifen.scrollit.data.ContentGate
import io.selvifen.scrollit.data.DownloadProgress
import io.selvifen.scrollit.data.LoggedError
import io.selvifen.scrollit.data.NetworkKind
import io.selvifen.scrollit.data.OfflineSource
import io.selvifen.scrollit.data.OfflineStore
import io.selvifen.scrollit.data.Pacer
import io.selvifen.scrollit.data.PostSource
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.RssClient
import io.selvifen.scrollit.data.Settings
import io.selvifen.scrollit.data.Vote
import io.selvifen.scrollit.data.WebExtractor
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FeedViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * offlineScheduleChanged compares only offlineMode, offlineMobileData and browserSource. If
     * all three are equal it returns false, even when other Settings fields differ.
     */
    companion object {
        // True when any setting that decides how offline downloads run has changed.
        internal fun offlineScheduleChanged(old: Settings, new: Settings) =
            old.offlineMode != new.offlineMode ||
                old.offlineMobileData != new.offlineMobileData ||
                old.browserSource != new.browserSource

        private const val COMMENT_CACHE_POSTS = 40
        private const val CONTENT_FIRST_MAX_MS = 15000L
        private const val DOWNLOAD_TICK_MS = 1000L
        private const val FRAME_WAIT_MS = 100L
        private const val KEEPABLE_PROBE = 25
        private const val KEEP_BEHIND = 3
        private const val MAX_PAGES_PER_LOAD = 8
        /**
         * Unlike the other limits, MAX_POSTS is public, so code outside the class can read it.
         */
        const val MAX_POSTS = 1000
        private const val MIN_VISIBLE = 15
        private const val NOTHING_TO_KEEP =
            "Nothing to keep: this feed is coming through the lighter feeds"
        private const val PREFETCH_DISTANCE = 15
        private const val SEEN_FLUSH_DELAY_MS = 1500L
        private const val SIGN_OUT_RECHECKS = 2
        private const val SIGN_OUT_RECHECK_MS = 1500L
    }

    private var after: String? = null
    private var communityJob: Job? = null
    private var currentIndex = 0
    private var deleting = false
    private var downloadJob: Job? = null
    internal var firstFromCacheMs: Long? = null
    internal var firstLiveMs: Long? = null
    private var loadJob: Job? = null
    private var openJob: Job? = null

    @Volatile
    private var readerIdleSince = 0L
    private var replaceOnNextPage = false
    private var seenFlush: Job? = null
    internal var showingCached = false
    private var started = false
    private var trickleJob: Job? = null

    internal val stack: ReadingStack
    internal val prefs: Prefs
    private val rssClient: RssClient
    private val pagePacer: Pacer
    private val extractor: WebExtractor
    internal val store: OfflineStore
    private val browser: CombinedFeed
    private val rss: PostSource
    private val offlineSource: OfflineSource
    internal val network: MutableStateFlow<NetworkKind>
    internal val readerReads = MutableStateFlow(0)
    private val refusalsAtOpen: Int

    /**
     * _progress starts at DownloadProgress.Idle. Unlike _state, _message and the others, this
     * class gives it no public read-only view.
     */
    private val _progress = MutableStateFlow(DownloadProgress.Idle)
    private val offline: StateFlow<OfflineState>

    internal val skipped = HashSet<String>()

    /**
     * Internal visibility lets code in the same module write _state directly. The state property
     * gives outside observers a read-only StateFlow of the same value, starting at
     * FeedState.Loading.
     */
    internal val _state = MutableStateFlow<FeedState>(FeedState.Loading)
    val state = _state.asStateFlow()

    internal val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    internal val _accountSignedIn = MutableStateFlow(false)
    val accountSignedIn = _accountSignedIn.asStateFlow()

    private var seen: Set<String>
    internal val bornAt: Long

    private val _communitySearch = MutableStateFlow<CommunitySearch?>(null)
    val communitySearch = _communitySearch.asStateFlow()

    /**
     * linkedSetOf keeps insertion order and ignores duplicate strings, and pendingSeen below works
     * the same way. Adding an entry that is already present neither grows the set nor moves the
     * entry.
     */
    private val foundCommunities = linkedSetOf<String>()
    internal val contentReady: ContentGate
    private val pendingSeen = linkedSetOf<String>()

    private val votes: StateFlow<Map<String, Vote>>
    private val errors: StateFlow<List<LoggedError>>
    private val waiting: StateFlow<String>
    private val commentsWaiting: StateFlow<String>

    /**
     * _opened starts as null. The opened property exposes it read-only, like the other public
     * flows.
     */
    private val _opened = MutableStateFlow<OpenedPost?>(null)
    val opened = _opened.asStateFlow()

    private val commentReads: CommentReads
}
