/*
 * Drives the reading feed: it reads stored settings, then loads the read-post ids on the Default
 * dispatcher while the page pacer is seeded, paints any cached first page, and only after that
 * marks itself started and runs the first load and account refresh. All heavy resources come from
 * the shared ReadingStack. A connectivity flow and the foreground signal keep the network kind
 * current. Settings changes are copied into the state, and they reload the feed only when
 * feedContext differs. CommentReads fetches threads from the offline store when there is no
 * network.
 */
package io.selvifen.scrollit

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.selvifen.scrollit.data.CombinedFeed
import io.selvifen.scrollit.data.CommunitySearch
import io.selvifen.scrollit.data.ContentGate
import io.selvifen.scrollit.data.DownloadProgress
import io.selvifen.scrollit.data.ErrorLog
import io.selvifen.scrollit.data.LoggedError
import io.selvifen.scrollit.data.NetworkKind
import io.selvifen.scrollit.data.OfflineSource
import io.selvifen.scrollit.data.OfflineStore
import io.selvifen.scrollit.data.Pacer
import io.selvifen.scrollit.data.PostSource
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.RssClient
import io.selvifen.scrollit.data.Settings
import io.selvifen.scrollit.data.Slow
import io.selvifen.scrollit.data.Timeline
import io.selvifen.scrollit.data.Vote
import io.selvifen.scrollit.data.WebExtractor
import io.selvifen.scrollit.data.currentNetwork
import io.selvifen.scrollit.data.networkKinds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class FeedViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * offlineScheduleChanged compares only offlineMode, offlineMobileData and browserSource, so a
     * change to hideRead alone returns false.
     */
    companion object {
        /** True when a settings change touches anything the offline download schedule depends on. */
        internal fun offlineScheduleChanged(old: Settings, new: Settings): Boolean =
            old.offlineMode != new.offlineMode ||
                old.offlineMobileData != new.offlineMobileData ||
                old.browserSource != new.browserSource
    }

    /**
     * Set to true only just before the first load(true), on both paths through the startup
     * coroutine.
     */
    private var started = false

    // Every heavy resource comes from the shared stack, which this view model holds open.
    private val stack: ReadingStack = ReadingStack.get(app).also { it.acquire(true) }
    private val prefs: Prefs = stack.prefs
    private val rssClient: RssClient = stack.rssClient
    private val pagePacer: Pacer = stack.pagePacer
    private val extractor: WebExtractor = stack.extractor
    private val store: OfflineStore = stack.store

    /**
     * On a fallback, the browser feed built on stack.fallback records the reason on the Timeline.
     */
    private val browser = CombinedFeed(
        stack.fallback,
        onFallback = { Timeline.mark("browser source fell back: $it") },
    )

    private val rss: PostSource = CombinedFeed(
        rssClient,
        onFallback = { Timeline.mark("rss source fell back: $it") },
    )

    /**
     * Serves comment threads from the local store when the network kind is NONE.
     */
    private val offlineSource = OfflineSource(store)

    // Seeded synchronously so the first load already knows whether we are offline.
    private val network: MutableStateFlow<NetworkKind> = MutableStateFlow(currentNetwork(app))

    /**
     * A counter that the begin and end callbacks of commentReads raise and lower.
     */
    private val readerReads: MutableStateFlow<Int> = MutableStateFlow(0)

    /**
     * Read once at construction, so later changes to stack.refusals do not show here.
     */
    private val refusalsAtOpen: Int = stack.refusals

    private val _progress = MutableStateFlow<DownloadProgress?>(null)

    /**
     * Shared eagerly, so it always holds a value even with no collector, starting from an empty
     * OfflineState.
     */
    private val offline: StateFlow<OfflineState> =
        combine(store.usage, _progress) { usage, progress -> OfflineState(usage, progress) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, OfflineState())

    private val skipped = HashSet<String>()

    /**
     * isOnline starts from the network value read synchronously above, before the connectivity
     * flow emits.
     */
    private val _state = MutableStateFlow(
        FeedState(isOnline = network.value != NetworkKind.NONE),
    )
    val state: StateFlow<FeedState> = _state.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _accountSignedIn = MutableStateFlow(false)
    val accountSignedIn: StateFlow<Boolean> = _accountSignedIn.asStateFlow()

    // Ids of posts already read; filled from disk before the first fetch.
    private var seen: Set<String> = HashSet()

    /**
     * elapsedRealtime is monotonic, so wall-clock changes do not skew ages measured from here.
     */
    private val bornAt = SystemClock.elapsedRealtime()

    private val _communitySearch = MutableStateFlow(CommunitySearch())
    val communitySearch: StateFlow<CommunitySearch> = _communitySearch.asStateFlow()

    private val foundCommunities = LinkedHashSet<String>()

    private val contentReady: ContentGate = ContentGate()

    private val pendingSeen = LinkedHashSet<String>()

    val votes: StateFlow<Map<String, Vote>> =
        prefs.votes.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // Without an error log the screen gets an empty list that never changes.
    private val errors: StateFlow<List<LoggedError>> = ErrorLog.get()?.entries
        ?: MutableStateFlow<List<LoggedError>>(emptyList()).asStateFlow()

    private val waiting = Slow.waitingIn(Slow.Lane.FEED)

    private val commentsWaiting = Slow.waitingIn(Slow.Lane.THREAD)

    init {
        Timeline.mark("view model created")

        // Startup order matters: settings first, then history and pacer, then the cached paint,
        // and the network load last.
        viewModelScope.launch {
            val settings = prefs.settings.first()
            Timeline.mark("settings read: ${feedContext(settings)}, hide read ${settings.hideRead}, full pages ${settings.browserSource}")
            _state.update { it.copy(settings = settings) }

            // The read-history scan runs on Default while the pacer seed runs alongside it.
            val seenReadStarted = async(Dispatchers.Default) { stack.store.loadSeenIds() }
            // Without its own dispatcher this async inherits the launching coroutine's context, so
            // it overlaps the Default-dispatched history read.
            val gapReadStarted = async { stack.cookieClient.seedPacerFromStore() }

            launch {
                // drop(1) skips the value current at subscription, and each later non-null
                // subreddit emission calls Slow.cancelWaiting.
                _state.map { it.settings?.subreddit }.drop(1).collect { if (it != null) Slow.cancelWaiting() }
            }

            // A failed cache read is treated as no cached page.
            val cached = runCatching {
                source(settings).cachedFirstPage(settings.subreddit, settings.sortEnum, settings.timeRangeEnum)
            }.getOrNull()
            Timeline.mark("cache read: ${cached?.posts?.size ?: "nothing"} cached")

            // Nothing cached and full pages are on: warm the extractor before the fetch needs it.
            if (cached == null && settings.browserSource) {
                extractor.warm()
            }

            seen = seenReadStarted.await()
            Timeline.mark("read history: ${seen.size} posts")

            gapReadStarted.await()
            Timeline.mark("cookie sweep and pacer seed done, gap ${pagePacer.gapMs}ms")

            // If paintCached returns false, there is nothing to wait for, so the view model starts
            // and loads at once.
            if (!paintCached(settings, cached)) {
                started = true
                load(true)
                refreshAccount()
                return@launch
            }

            // The outer 100 ms timeout caps this wait, even though the gate is given 2000 ms, so a
            // cached paint holds back the network load only briefly.
            withTimeoutOrNull(100L) { contentReady.await(2000) }
            Timeline.mark("cached posts drawn")

            started = true
            load(true)
            refreshAccount()
        }

        viewModelScope.launch {
            // drop(1) ignores the foreground value at subscription, and the network kind is
            // re-read only on a later change that brings the app to the front.
            AppForeground.inFront.drop(1).collect { inFront ->
                if (inFront) network.value = currentNetwork(getApplication<Application>())
            }
        }

        viewModelScope.launch {
            networkKinds(getApplication<Application>()).collect { kind ->
                network.value = kind
                // isOnline is true for every kind except NONE, and it is updated together with the
                // network flow.
                _state.update { it.copy(isOnline = kind != NetworkKind.NONE) }
            }
        }

        viewModelScope.launch {
            // The settings seen last time, so only a change of feed triggers a reload.
            var previous: Settings? = null
            prefs.settings.collect { settings ->
                val old = previous
                previous = settings
                // The first emission only records the previous value. A later change reloads only
                // when feedContext(old) and feedContext(settings) differ.
                if (old != null && feedContext(old) != feedContext(settings)) load(true)
            }
        }

        viewModelScope.launch {
            // Copies every settings emission into the state, including the first one, which
            // startup also applied.
            prefs.settings.collect { settings ->
                _state.update { it.copy(settings = settings) }
            }
        }
    }

    private val _opened = MutableStateFlow<OpenedPost?>(null)
    val opened: StateFlow<OpenedPost?> = _opened.asStateFlow()

    /**
     * CommentReads receives a source provider, a reader and a writer for the comments map in the
     * state, and the start and finish hooks of readerReads.
     */
    private val commentReads = CommentReads(
        viewModelScope,
        { post ->
            // A post from the feed waits until the feed's content is on screen.
            if (_state.value.posts.any { it.name == post.name }) {
                // Waits up to 15 s on the content gate, so a thread load does not start before the
                // feed's content is on screen.
                contentReady.await(15000L)
            }
            if (network.value == NetworkKind.NONE) {
                offlineSource
            } else {
                // Uses the settings in the state, or the first stored settings if startup has not
                // copied them in yet.
                source(_state.value.settings ?: prefs.settings.first())
            }
        },
        { name -> _state.value.comments[name] },
        { name, comments -> _state.update { it.copy(comments = it.comments + (name to comments)) } },
        { readerReads.update { it + 1 } },
        { readerReads.update { it - 1 } },
    )
}
