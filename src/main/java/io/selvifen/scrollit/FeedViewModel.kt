/*
 * FeedViewModel is an AndroidViewModel that keeps a feed screen's state in coroutine flows.
 * Private or internal MutableStateFlows hold each value, and asStateFlow exposes read-only views
 * for observers. Nullable Job fields hold handles for loading, opening, downloading, trickling,
 * seen-flushing and community-search coroutines. The companion object holds tuning constants and a
 * pure settings comparison.
 */
package io.selvifen.scrollit

import android.app.Application
import android.os.SystemClock
import android.view.Choreographer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.selvifen.scrollit.data.AppFont
import io.selvifen.scrollit.data.AppPalette
import io.selvifen.scrollit.data.AppTextSize
import io.selvifen.scrollit.data.BrowserProfile
import io.selvifen.scrollit.data.BrowserSource
import io.selvifen.scrollit.data.CombinedFeed
import io.selvifen.scrollit.data.Comment
import io.selvifen.scrollit.data.CommunitySearch
import io.selvifen.scrollit.data.ContentGate
import io.selvifen.scrollit.data.DownloadProgress
import io.selvifen.scrollit.data.DownloadStep
import io.selvifen.scrollit.data.Downloader
import io.selvifen.scrollit.data.ErrorLog
import io.selvifen.scrollit.data.LoggedError
import io.selvifen.scrollit.data.NetworkKind
import io.selvifen.scrollit.data.OfflineMode
import io.selvifen.scrollit.data.OfflineSource
import io.selvifen.scrollit.data.OfflineStore
import io.selvifen.scrollit.data.Pacer
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.PostPage
import io.selvifen.scrollit.data.PostSource
import io.selvifen.scrollit.data.Prefs
import io.selvifen.scrollit.data.ReaderAccount
import io.selvifen.scrollit.data.ReaderJar
import io.selvifen.scrollit.data.ReaderSignIn
import io.selvifen.scrollit.data.RedditException
import io.selvifen.scrollit.data.RssClient
import io.selvifen.scrollit.data.Settings
import io.selvifen.scrollit.data.Slow
import io.selvifen.scrollit.data.Sort
import io.selvifen.scrollit.data.TimeRange
import io.selvifen.scrollit.data.Timeline
import io.selvifen.scrollit.data.TranslateMode
import io.selvifen.scrollit.data.Vote
import io.selvifen.scrollit.data.WebExtractor
import io.selvifen.scrollit.data.WebProfiles
import io.selvifen.scrollit.data.currentNetwork
import io.selvifen.scrollit.data.downloadAllowed
import io.selvifen.scrollit.data.downloadNowStep
import io.selvifen.scrollit.data.fillFeed
import io.selvifen.scrollit.data.networkKinds
import io.selvifen.scrollit.data.redditPostPath
import io.selvifen.scrollit.data.refusedSince
import io.selvifen.scrollit.data.requestedSubreddits
import io.selvifen.scrollit.data.shouldGrowFeed
import io.selvifen.scrollit.data.shouldShow
import io.selvifen.scrollit.data.trickleStep
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

class FeedViewModel(app: Application) : AndroidViewModel(app) {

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
        internal const val SIGN_OUT_RECHECKS = 2
        internal const val SIGN_OUT_RECHECK_MS = 1500L

        /** Loaded posts at which the feed counts as truncated. */
        internal const val OFFLINE_MAX_POSTS = 1_000

        /** How many of the last unread posts are checked for room before the feed grows. */
        internal const val ROOM_WINDOW = 25
    }

    private var after: String? = null
    /**
     * The running community search, kept so a new query can cancel it before it writes a result
     * over the newer one.
     */
    private var communityJob: Job? = null
    /**
     * Index into state.posts of the page on screen; retryWalls treats that post as visible.
     */
    private var currentIndex = 0
    /**
     * True only inside deleteDownloads, so a settings emission during a delete cannot set a keep
     * rule or start the trickle.
     */
    private var deleting = false
    private var downloadJob: Job? = null
    /**
     * Milliseconds after start until the first post appeared; null until recorded, which the
     * report prints through secondsOrNot.
     */
    internal var firstFromCacheMs: Long? = null
    internal var firstLiveMs: Long? = null
    private var loadJob: Job? = null
    private var openJob: Job? = null

    /** When the last open read ended. */
    @Volatile
    private var readerIdleSince = 0L
    private var replaceOnNextPage = false
    private var seenFlush: Job? = null
    internal var showingCached = false
    /**
     * Set to true only just before the first load(true), on both paths through the startup
     * coroutine.
     */
    private var started = false
    private var trickleJob: Job? = null

    // Every heavy resource comes from the shared stack, which this view model holds open.
    internal val stack: ReadingStack = ReadingStack.get(app).also { it.acquire(true) }
    internal val prefs: Prefs = stack.prefs
    private val rssClient: RssClient = stack.rssClient
    private val pagePacer: Pacer = stack.pagePacer
    private val extractor: WebExtractor = stack.extractor
    internal val store: OfflineStore = stack.store

    /**
     * The combined browser source is used when settings.browserSource is true; otherwise source
     * returns the RSS client. Both keep the posts hiddenFromFeed hides out of a combined feed.
     */
    private val browser = CombinedFeed(stack.fallback, hides = BrowserHidden(this))

    private val rss: PostSource = CombinedFeed(rssClient, hides = hiddenFromFeedPredicate())

    /**
     * Serves comment threads from the local store when the network kind is NONE.
     */
    private val offlineSource = OfflineSource(store)

    // Seeded synchronously so the first load already knows whether we are offline.
    internal val network: MutableStateFlow<NetworkKind> = MutableStateFlow(currentNetwork(app))

    /** Open reads counted, not flagged — several can happen at once. */
    internal val readerReads = MutableStateFlow(0)

    /**
     * Read once at construction, so later changes to stack.refusals do not show here.
     */
    private val refusalsAtOpen: Int = stack.refusals

    // Progress of the manual download batch; null when no batch is shown.
    private val _progress = MutableStateFlow<DownloadProgress?>(null)

    /**
     * Shared eagerly, so it always holds a value even with no collector, starting from an empty
     * OfflineState.
     */
    val offline: StateFlow<OfflineState> =
        combine(store.usage, _progress, ::combineOfflineState)
            .stateIn(viewModelScope, SharingStarted.Eagerly, OfflineState())

    /** Names of posts not to pick as the next download target; hasRoom() adds the ones the budget dropped. */
    internal val skipped = HashSet<String>()

    /**
     * online starts from the network value read synchronously above, before the connectivity
     * flow emits; the feed shows as loading until the first load or the cached paint.
     */
    internal val _state = MutableStateFlow(
        FeedState(loading = true, online = network.value != NetworkKind.NONE),
    )
    val state: StateFlow<FeedState> = _state.asStateFlow()

    /** One-off message for the UI to show; cleared by consumeMessage(). */
    internal val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** Whether the reader session is signed in. */
    internal val _accountSignedIn = MutableStateFlow(false)
    val accountSignedIn: StateFlow<Boolean> = _accountSignedIn.asStateFlow()

    /**
     * Passed to shouldShow as the set of already-seen items, so hideRead can drop them; starts
     * empty.
     */
    // Ids of posts already read; filled from disk before the first fetch.
    private var seen: MutableSet<String> = HashSet()

    /**
     * elapsedRealtime is monotonic, so wall-clock changes do not skew ages measured from here.
     */
    internal val bornAt = SystemClock.elapsedRealtime()

    private val _communitySearch = MutableStateFlow(CommunitySearch())
    val communitySearch: StateFlow<CommunitySearch> = _communitySearch.asStateFlow()

    /**
     * linkedSetOf keeps insertion order and ignores duplicate strings, and pendingSeen below works
     * the same way. Adding an entry that is already present neither grows the set nor moves the
     * entry.
     */
    private val foundCommunities = linkedSetOf<String>()
    internal val contentReady: ContentGate = ContentGate()
    private val pendingSeen = linkedSetOf<String>()

    /** Everything the user has voted on, keyed by post name. */
    val votes: StateFlow<Map<String, Vote>> =
        prefs.votes.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // Without an error log the screen gets an empty list that never changes.
    val errors: StateFlow<List<LoggedError>> = ErrorLog.get()?.entries
        ?: MutableStateFlow<List<LoggedError>>(emptyList()).asStateFlow()

    val waiting = Slow.waitingIn(Slow.Lane.FEED)

    val commentsWaiting = Slow.waitingIn(Slow.Lane.THREAD)

    /*
     * Drives the reading feed: it reads stored settings, then loads the read-post ids on the Default
     * dispatcher while the page pacer is seeded, paints any cached first page, and only after that
     * marks itself started and runs the first load and account refresh. All heavy resources come from
     * the shared ReadingStack. A connectivity flow and the foreground signal keep the network kind
     * current. Settings changes are copied into the state, and they reload the feed only when
     * feedContext differs. CommentReads fetches threads from the offline store when there is no
     * network.
     */
    init {
        Timeline.mark("view model created")

        // Calling load only pays the offline index's scan early, so its usage shows at once.
        viewModelScope.launch { loadStore() }

        // Startup order matters: settings first, then history and pacer, then the cached paint,
        // and the network load last.
        viewModelScope.launch {
            val settings = prefs.settings.first()
            Timeline.mark("settings read: ${feedContext(settings)}, hide read ${settings.hideRead}, full pages ${settings.browserSource}")
            _state.update { it.copy(settings = settings) }

            // The read-history scan runs on Default while the pacer seed runs alongside it.
            val seenReadStarted = async(Dispatchers.Default) { seenRead() }
            // Without its own dispatcher this async inherits the launching coroutine's context, so
            // it overlaps the Default-dispatched history read.
            val gapReadStarted = async { gapRead() }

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

            // The outer 100 ms timeout caps this wait for two drawn frames, so a cached paint holds
            // back the network load only briefly.
            withTimeoutOrNull(FRAME_WAIT_MS) { awaitTwoFrames() }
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
            networkKinds(getApplication<Application>()).collect(NetworkCollector(this@FeedViewModel))
        }

        viewModelScope.launch {
            // Copies every settings emission into the state, including the first one, which
            // startup also applied, and refreshes the feed when it changed.
            prefs.settings.collect(SettingsCollector(this@FeedViewModel))
        }

        viewModelScope.launch {
            // The settings scheduled last, so the closed-app downloads are rescheduled only on a change.
            prefs.settings.collect(OfflineScheduleCollector(Ref.ObjectRef(), this@FeedViewModel))
        }

        viewModelScope.launch {
            // Choosing the signed-in reader re-checks the account.
            prefs.settings.map { it.signedInReader }.distinctUntilChanged().collect(RefreshOnSignIn(this@FeedViewModel))
        }
    }

    // Null when no post is open.
    private val _opened = MutableStateFlow<OpenedPost?>(null)

    /** The post currently open, or null when on the feed. */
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
                contentReady.await(CONTENT_FIRST_MAX_MS)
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
        PutComments(this),
        ReadStarted(this),
        ReadEnded(this),
    )

    /*
     * Holds the feed screen's state and exposes it to the UI as read-only StateFlows, each backed by a
     * private MutableStateFlow that only this class writes. Community searches go through the stack's
     * browser source, which is used only when "Load full pages" is on. Their results go to
     * communitySearch and are also remembered for knownSubreddits. Votes are written through prefs
     * rather than kept here. A count of open reads records when the reader last went idle. stateReport
     * gathers settings, pacers, network and timeline into text that exportErrors attaches to the error
     * log.
     */

    internal fun readStarted() {
        readerReads.update { it + 1 }
    }

    /**
     * Closes one read; only the close that brings the count to zero stamps the idle time.
     */
    internal fun readEnded() {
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
        _communitySearch.value = CommunitySearch(q, searching = true)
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

    internal fun hiddenFromFeed(post: Post): Boolean {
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
        ErrorLog.get()?.export("${BuildConfig.VERSION_NAME} (${BuildConfig.BUILD_TYPE})", stateReport()).orEmpty()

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

    internal fun secondsOrNot(ms: Long?): String =
        ms?.let { String.format(java.util.Locale.ROOT, "%.1fs", it / 1000.0) } ?: "never"

    /** Describes which source the feed is read from right now. */
    private fun sourceNow(s: Settings): String = when {
        !s.browserSource -> "public feeds (RSS) \u2014 \"Load full pages\" is off"
        !stack.fallback.primaryLive -> "public feeds (RSS) \u2014 the page source is set aside"
        else -> "full pages"
    }

    fun clearErrors() {
        ErrorLog.get()?.clear()
        _message.value = "Diagnostics cleared."
    }

    /**
     * Shows the cached page's still-visible posts while the feed is empty.
     * Returns true if the cached posts were painted.
     */
    private fun paintCached(settings: Settings, cached: PostPage?): Boolean {
        if (cached == null) return false
        val list = cached.posts.filter {
            shouldShow(it, settings.hideNsfw, settings.hideRead, seen, settings.hideAutoModerator)
        }
        Timeline.mark("cache paint: ${list.size} of ${cached.posts.size} cached posts still unread and shown")
        if (list.isEmpty()) return false
        var painted = false
        _state.update { state ->
            painted = state.posts.isEmpty()
            if (painted) state.copy(posts = list, loading = false) else state
        }
        if (painted) {
            showingCached = true
            if (firstFromCacheMs == null) {
                firstFromCacheMs = SystemClock.elapsedRealtime() - bornAt
            }
        }
        return painted
    }

    /** Suspends until [count] frames have been drawn. */
    internal suspend fun awaitFrames(count: Int) {
        repeat(count) {
            suspendCancellableCoroutine<Unit> { cont ->
                val callback = ResumeOnFrame(cont)
                Choreographer.getInstance().postFrameCallback(callback)
                cont.invokeOnCancellation(RemoveFrameCallback(callback))
            }
        }
    }

    fun refresh() {
        loadJob?.cancel()
        stack.fallback.revive()
        seenFlush?.cancel()
        viewModelScope.launch { flushSeen() }
        after = null
        showingCached = false
        replaceOnNextPage = true
        _state.update {
            it.copy(
                loadingMore = false,
                endReached = false,
                exhausted = false,
                error = null,
                notice = null,
            )
        }
        load(true)
    }

    fun loadMore() = load(initial = false)

    fun onPageReached(index: Int) {
        currentIndex = index
        val state = _state.value
        if (index >= state.posts.size - PREFETCH_DISTANCE && !state.endReached && !state.exhausted && state.posts.size < MAX_POSTS) {
            loadMore()
        }
        state.posts.getOrNull(index)?.let(::markSeen)
        pruneComments(index)
    }

    /** Drop comments of posts more than 20 away from the reader once more than 40 are held. */
    private fun pruneComments(index: Int) {
        val state = _state.value
        if (state.comments.size <= COMMENT_CACHE_POSTS) return
        val lo = (index - 20).coerceAtLeast(0)
        val hi = (index + 20).coerceAtMost(state.posts.lastIndex)
        if (lo > hi) return
        val keep = state.posts.subList(lo, hi + 1).mapTo(HashSet()) { it.name }
        _state.update { it.copy(comments = it.comments.filterKeys { name -> name in keep }) }
    }

    // --- Opening a single post ----------

    /** Opens a single post by its URL; false if the URL is not a post link or no settings are loaded. */
    fun openPost(url: String): Boolean {
        val apiPath = redditPostPath(url) ?: return false
        val current = _state.value
        val settings = current.settings ?: return false
        // One opening at a time: a late earlier success must not overwrite a newer open.
        openJob?.cancel()
        _opened.value = OpenedPost(loading = true, post = null, error = null, url = url)
        readStarted()
        val job = viewModelScope.launch {
            try {
                val post = source(settings).post(apiPath)
                if (post == null) _opened.value = OpenedPost(false, null, "That post could not be read.", url)
                else {
                    _opened.value = OpenedPost(false, post, null, url)
                    if (!settings.manualComments) loadComments(post)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ErrorLog.record("post", "Could not open a post", e, "permalink: $apiPath")
                val boxed = isAgeGate(e)
                val message = if (boxed)
                    ageGatePost(BrowserProfile.keepsSignIns)
                else e.message ?: "That post could not be read."
                _opened.value = OpenedPost(false, null, message, url, ageGated = boxed)
            }
        }
        job.invokeOnCompletion { readEnded() }
        openJob = job
        return true
    }

    fun retryOpenPost() {
        val opened = _opened.value ?: return
        openPost(opened.url?.takeIf { it.isNotBlank() } ?: return)
    }

    fun closePost() {
        openJob?.cancel()
        _opened.value = null
    }

    /*
     * Loads the post feed into a shared state flow and tracks which posts have been read. A call to
     * load runs one coroutine at a time. It pulls pages through fillFeed from either the downloads or
     * a live source, filters them against settings, the seen set and the names already taken, and
     * publishes each batch before a final update sets the end, exhausted and error flags. Failures
     * split into cancellation, Reddit refusals and other errors; a network failure can queue a second
     * load from the downloads. markSeen collects read posts and writes them after a short quiet
     * period, after which read downloads may be dropped.
     */

    /**
     * initial true replaces what is on screen and shows the full loading state; false appends and
     * shows only the loading-more state.
     */
    fun load(initial: Boolean) {
        // Nothing to load before the feed has started, or while a load is still running
        if (!started) return
        // A call made while a load runs is dropped, not queued, so any retry must wait for the
        // running job to finish before calling again.
        if (loadJob?.isActive == true) return
        val settings = _state.value.settings ?: return

        // With offline mode on or no network at all, read from the downloads
        val forcedOffline = _state.value.offline || network.value == NetworkKind.NONE
        _state.update {
            it.copy(
                loading = initial,
                loadingMore = !initial,
                exhausted = false,
                error = null,
                ageGateUrl = null,
                offline = forcedOffline,
            )
        }
        // Paired with fillEnded, which is registered on completion only for initial loads, so a
        // load that returns early never opens the gate.
        if (initial) contentReady.fillStarted()

        val feedSource = if (forcedOffline) offlineSource else source(settings)
        applyOffline(settings)
        // Paired with readEnded, which is registered after launch on the new job.
        readStarted()

        val reason = if (initial) "first" else "more"
        val via = if (feedSource === offlineSource) "downloads" else sourceNow(settings)
        Timeline.mark("feed load ($reason) via $via, after ${after ?: "the top"}")
        loadJob = viewModelScope.launch {
            // A load that replaces the screen starts with an empty dedupe set; one that adds
            // to it skips posts already on screen. The first page that lands uses up the claim.
            val claiming = Ref.BooleanRef().apply { element = showingCached || replaceOnNextPage }
            // Cleared right away so only this load claims the screen; the next one keeps what is
            // shown.
            replaceOnNextPage = false
            // With 20 posts on screen and no claim, taken starts with those 20 names and
            // visibleBefore is 20; when claiming, both start empty.
            val taken = if (claiming.element) HashSet<String>() else _state.value.posts.mapTo(HashSet()) { it.name }
            val visibleBefore = taken.size
            try {
                // The filter calls taken.add last, so a post passes only if shouldShow accepts it
                // and its name is new; a name repeated within one page or already on screen is
                // rejected.
                val filled = fillFeed(
                    after,
                    VISIBLE_FLOOR,
                    FINGERTIP_PAGES,
                    { paging -> fetchPage(feedSource, settings, paging) },
                    { post ->
                        shouldShow(
                            post, settings.hideNsfw, settings.hideRead, seen, settings.hideAutoModerator
                        ) && taken.add(post.name)
                    },
                    visibleBefore,
                    EMPTY_PAGES_BEFORE_QUIET,
                    { batch -> claiming.applyLandedPage(this@FeedViewModel, initial, batch) },
                )
                if (filled.gaveUp) {
                    Timeline.mark("feed: stopped after $EMPTY_PAGES_BEFORE_QUIET pages with nothing new; the tail offers more")
                }
                // The cursor from this fill is where the next load continues.
                after = filled.after
                // Fresh posts arrived: the screen is no longer showing the cached page
                showingCached = false

                // Log why a load ended up showing nothing
                if (claiming.element || _state.value.posts.isEmpty()) {
                    ErrorLog.record(
                        "feed",
                        "Nothing to show",
                        null,
                        "${feedContext(settings)} | pages read: ${filled.pages}, survivors: ${filled.shown}, source exhausted: ${filled.exhausted}"
                    )
                }
                _state.update { s ->
                    // A claim no page used up means nothing landed: what was shown goes.
                    val posts = if (claiming.element) emptyList() else s.posts
                    // The feed ends when the source runs out or the list reaches its cap
                    val end = filled.exhausted || posts.size >= MAX_ACCUMULATED
                    // For example, 40 posts with nothing new (shown 0) and the source not
                    // exhausted give exhausted true and endReached false.
                    s.copy(
                        posts = posts,
                        loading = false,
                        loadingMore = false,
                        endReached = end,
                        exhausted =
                            !end && (filled.shown == 0 || filled.gaveUp) && posts.isNotEmpty(),
                        error = if (posts.isEmpty())
                            "Nothing to show here. Try another sort, or turn off \"hide read posts\"." else null,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load is neither logged nor shown as an error, and it
                // must come before the generic Exception catch.
                throw e
            } catch (e: RedditException) {
                ErrorLog.record("feed", e.message ?: "Reddit refused the listing", e, feedContext(settings))
                // Nothing downloaded for this feed: drop the offline flag so the store's reason
                // shows as the error
                val noCache = feedSource === offlineSource &&
                    e.message == "You're offline, and nothing is downloaded for this feed."
                // Only an age-gated refusal builds a browser URL, taken from the current
                // subreddit, sort and time range.
                val gateUrl = if (e.ageGated) {
                    BrowserSource.feedUrl(settings.subreddit, settings.sortEnum, settings.timeRangeEnum)
                } else {
                    null
                }
                _state.update {
                    it.copy(
                        loading = false,
                        loadingMore = false,
                        error = when {
                            // Checked in order: the age gate wins over a rate limit, and the
                            // rate-limit advice is added only when the browser source is off.
                            gateUrl != null -> ageGateFeed(BrowserProfile.keepsSignIns)
                            e.rateLimited && !settings.browserSource ->
                                e.message + " \"Load full pages\" is off, so everything goes " +
                                    "through Reddit's stricter public feeds. Turn it on in " +
                                    "Settings \u2192 Data."
                            else -> e.message
                        },
                        // The page to open for an age-gated feed
                        ageGateUrl = gateUrl,
                        offline = it.offline && !noCache,
                    )
                }
            } catch (e: Exception) {
                ErrorLog.record("feed", "Could not load the feed", e, feedContext(settings))
                // A network failure on a live source falls back to the downloads when this
                // feed has a downloaded sitting
                val offline = networkTrouble(e) != null && feedSource !== offlineSource
                // A fallback also needs a downloaded sitting for this feed; otherwise the reach
                // failure is shown as the error.
                val holding = offline && store.hasSitting(sittingKey(settings))
                _state.update {
                    it.copy(
                        loading = false,
                        loadingMore = false,
                        error = if (holding) null else reachFailure(e),
                        offline = it.offline || holding,
                    )
                }
                if (holding) {
                    // A first page from the downloads replaces what is on screen
                    if (initial) replaceOnNextPage = true
                    // The new load must wait for this job, because load returns at once while
                    // loadJob is still active; the offline flag set above makes that load read the
                    // downloads.
                    val thisLoad = coroutineContext[Job]
                    // Once this load has finished, load again from the downloads
                    viewModelScope.launch {
                        loadAfterFailure(thisLoad, this@FeedViewModel, initial)
                    }
                }
            }
        }
        // Read timing and the content gate both end when this load finishes
        loadJob?.invokeOnCompletion { readEnded() }
        if (initial) loadJob?.invokeOnCompletion { contentReady.fillEnded() }
    }

    // Writes are debounced: flinging 30 posts shouldn't write the seen-file 30 times.
    private fun markSeen(post: Post) {
        // A post already in the seen set schedules nothing.
        if (!seen.add(post.name)) return
        pendingSeen.add(post.name)
        // Restarting the timer means a burst of new posts leads to one flush 1.5 seconds after the
        // last one.
        seenFlush?.cancel()
        seenFlush = viewModelScope.launch {
            delay(SEEN_FLUSH_DELAY_MS)
            flushSeen()
        }
    }

    /**
     * The networkTrouble message wins; otherwise the exception message is used, or "network error"
     * when it has none.
     */
    private fun reachFailure(e: Exception): String =
        networkTrouble(e) ?: "Couldn't reach Reddit: ${e.message ?: "network error"}"

    private fun feedContext(settings: Settings): String {
        // A blank subreddit is logged as the front page.
        val feed = settings.subreddit.ifBlank { "front page" }
        return "feed: $feed sort: ${settings.sort} window: ${settings.timeRange} | via: ${sourceNow(settings)}"
    }

    private suspend fun flushSeen() {
        if (pendingSeen.isEmpty()) return
        // Copied and cleared before the suspending write, so posts marked during the write wait
        // for the next flush.
        val batch = pendingSeen.toList()
        pendingSeen.clear()
        prefs.markSeen(batch)
        dropReadDownloads()
    }

    /** Drops the downloads of read posts, keeping the few around the current one. */
    private suspend fun dropReadDownloads() {
        // Skipped unless the setting is true, including when settings are null.
        if (_state.value.settings?.offlineDeleteRead != true) return
        val posts = _state.value.posts
        store.dropRead(
            seen.toHashSet(),
            posts.subList((currentIndex - KEEP_BEHIND).coerceIn(0, posts.size), (currentIndex + 1).coerceIn(0, posts.size))
                .mapTo(HashSet()) { it.name }
        )
    }

    /*
     * Holds the feed screen's state and routes user actions to stored preferences, comment loading and
     * Reader sign-in checks. Preference writes run in viewModelScope coroutines, so they finish after
     * the setter returns. Comment state in _state is keyed by post name, and putComments replaces one
     * entry at a time. _accountSignedIn is refreshed by refreshAccount before checkAccount and
     * signInClosed read it, and signInClosed may fall back to signed out and post a note through
     * _message.
     */

    /** Pick the source for the current settings. */
    private fun source(s: Settings): PostSource =
        if (s.browserSource) browser else rss

    fun loadComments(post: Post, showLoading: Boolean = false, deepen: Boolean = false) {
        commentReads.load(post, showLoading, deepen)
    }

    fun deepenComments(post: Post) {
        // Deepening always reloads, because force is passed as true along with deepen.
        loadComments(post, true, true)
    }

    /** Collapse the comment if it is expanded, expand it if it is collapsed. */
    fun toggleCollapse(post: Post, comment: Comment) {
        // A post with no loaded comment state has nothing to toggle, so the call leaves state
        // unchanged.
        val state = _state.value.comments[post.name] ?: return
        val collapsed = state.collapsed.toMutableSet()
        // add returns false when the name is already present, so with collapsed = {a}, toggling a
        // gives {} and toggling b gives {a, b}.
        if (!collapsed.add(comment.name)) {
            collapsed.remove(comment.name)
        }
        putComments(post.name, state.copy(collapsed = collapsed))
    }

    internal fun putComments(postName: String, value: CommentsState) {
        // update applies the copy to the latest value, so concurrent writes for different posts
        // keep each other's entries.
        _state.update { it.copy(comments = it.comments + (postName to value)) }
    }

    fun setSubreddit(value: String) = viewModelScope.launch {
        // Whitespace is trimmed before one leading "r/" is removed, so " r/android " is stored as
        // "android", while "r/r/x" keeps "r/x".
        prefs.setSubreddit(value.trim().removePrefix("r/"))
    }

    fun setSort(value: Sort) = viewModelScope.launch { prefs.setSort(value) }

    fun setTimeRange(value: TimeRange) = viewModelScope.launch { prefs.setTimeRange(value) }

    fun setHideRead(value: Boolean) = viewModelScope.launch { prefs.setHideRead(value) }

    fun setHideNsfw(value: Boolean) = viewModelScope.launch { prefs.setHideNsfw(value) }

    /**
     * Re-check whether Reader is signed in through the account stored by the sign-in
     * dialogs. A failed check counts as signed out.
     */
    fun refreshAccount() {
        // An exception from the check is treated the same as signed out.
        _accountSignedIn.value = runCatching { ReaderAccount.signedIn() }.getOrDefault(false)
    }

    /** Re-check sign-in from a gated action and return the result. */
    fun checkAccount(): Boolean {
        refreshAccount()
        return _accountSignedIn.value
    }

    /**
     * Choose how to treat over-18 media. Any choice other than signed in stops the
     * extractor from using the account.
     */
    fun setReaderSignIn(value: ReaderSignIn) {
        // The extractor is switched off at once, before the preference write that runs later in
        // the coroutine.
        if (value != ReaderSignIn.SIGNED_IN) extractor.useAccount(false)
        viewModelScope.launch {
            prefs.setReaderSignIn(value)
        }
    }

    /**
     * Set the over-18 choice through [Prefs.chooseNsfw] instead of
     * [Prefs.setReaderSignIn]. Any choice other than signed in stops the extractor
     * from using the account.
     */
    fun chooseNsfw(value: ReaderSignIn) {
        if (value != ReaderSignIn.SIGNED_IN) extractor.useAccount(false)
        viewModelScope.launch { prefs.chooseNsfw(value) }
    }

    /**
     * Called when the sign-in screen closes. Logs whether a session was found and,
     * when the signed-in reader is chosen, retries the walled posts if signed in or
     * falls back to signed out otherwise.
     */
    fun signInClosed() {
        refreshAccount()
        val signedIn = _accountSignedIn.value
        // Cookie names only feed the log line; if reading them fails, the log gets an empty
        // string.
        val cookieState = runCatching { ReaderAccount.cookieNames().toString() }.getOrDefault("")
        ErrorLog.record(
            "account",
            if (signedIn) "Signed-in reader: signed in"
            else "Signed-in reader: no session after the sign-in screen",
            null, "cookie names: $cookieState",
        )
        viewModelScope.launch {
            // Reads one settings snapshot; when the signed-in reader is not chosen, closing the
            // screen only logs.
            val current = prefs.settings.first()
            if (!current.signedInReader) return@launch
            if (signedIn) {
                retryWalls()
            } else {
                // Going through setReaderSignIn also stops the extractor from using the account,
                // not just the stored choice.
                setReaderSignIn(ReaderSignIn.SIGNED_OUT)
                _message.value = "Not signed in, so Scrollit stays signed out. Over-18 posts open in the browser."
            }
        }
    }

    /*
     * Holds the feed screen's state and routes user actions to preferences, the combined feed and the
     * web extractor. The _state, _message and _opened flows are what the actions update. retryWalls
     * and signOutReader switch the extractor's account use before anything reloads. Setters write
     * preferences inside viewModelScope and return the Job so callers can wait for the write.
     */

    /**
     * Account use is turned off first, so later loads skip the account. The reader flag is reset
     * only if it was set. After the sign-out callback runs, the session is cleared in a coroutine
     * before refresh, so the reload runs without it.
     */
    fun signOutReader() {
        extractor.useAccount(false)
        if (_state.value.settings?.signedInReader == true) {
            setReaderSignIn(ReaderSignIn.SIGNED_OUT)
        }
        val application = getApplication<Application>()
        ReaderAccount.signOut(application) {
            refreshAccount()
            _message.value = "Signed out of the reader."
            viewModelScope.launch {
                signOutAgain(application)
                refresh()
            }
        }
    }

    internal fun retryWalls() {
        extractor.useAccount(true)
        val state = _state.value
        val settings = state.settings
        val opened = _opened.value
        // Posts the user is looking at: the current page and the opened post.
        val shown = setOfNotNull(state.posts.getOrNull(currentIndex)?.name, opened?.post?.name)
        // Only threads already loaded and marked age-gated are considered.
        val gated = state.comments.filterValues { it.ageGated }.keys
        // Drop age-gated threads that aren't on screen; reload the ones that are.
        _state.update { it.copy(comments = it.comments - (gated - shown)) }
        for (name in gated intersect shown) {
            // The post is found in the feed first, then in the opened post, since an opened post
            // may not be in the feed.
            val post = state.posts.firstOrNull { it.name == name }
                ?: opened?.post?.takeIf { it.name == name }
            if (post != null) {
                loadComments(post, true)
            }
        }
        // A wall on the feed, or the subreddit left out at the gate, needs a full refresh.
        val leftOut = settings != null && browser.leftOutAtGate(settings.subreddit)
        if (state.ageGateUrl != null || leftOut) {
            refresh()
        }
        if (opened != null && opened.ageGated) {
            retryOpenPost()
        }
    }

    fun setBlurNsfw(value: Boolean): Job = viewModelScope.launch {
        prefs.setBlurNsfw(value)
    }

    fun setLargeComments(value: Boolean): Job = viewModelScope.launch {
        prefs.setLargeComments(value)
    }

    fun setFont(value: AppFont): Job = viewModelScope.launch {
        prefs.setFont(value)
    }

    fun setPalette(value: AppPalette): Job = viewModelScope.launch {
        prefs.setPalette(value)
    }

    // Picking a hue also switches to the custom palette.
    fun setCustomHue(value: Float): Job = viewModelScope.launch {
        prefs.setCustomHue(value)
        prefs.setPalette(AppPalette.CUSTOM)
    }

    fun setTextSize(value: AppTextSize): Job = viewModelScope.launch {
        prefs.setTextSize(value)
    }

    fun setInAppBrowser(value: Boolean): Job = viewModelScope.launch {
        prefs.setInAppBrowser(value)
    }

    fun setRedditLinksAsPosts(value: Boolean): Job = viewModelScope.launch {
        prefs.setRedditLinksAsPosts(value)
    }

    /*
     * Forwards settings changes into persistent storage without blocking the caller: each setter
     * starts a coroutine in viewModelScope that makes one Prefs write. A write still pending when the
     * view model is cleared is cancelled along with that scope.
     */

    /**
     * Each setter returns the launched Job from its expression body, so a caller can join it to
     * wait for the write.
     */
    fun setBlockAds(value: Boolean) = viewModelScope.launch { prefs.setBlockAds(value) }
    fun setBlockPopups(value: Boolean) = viewModelScope.launch { prefs.setBlockPopups(value) }
    fun setShowNextComment(value: Boolean) = viewModelScope.launch { prefs.setShowNextComment(value) }
    fun setFullSizePictures(value: Boolean) = viewModelScope.launch { prefs.setFullSizePictures(value) }
    fun setHaptics(value: Boolean) = viewModelScope.launch { prefs.setHaptics(value) }
    fun setYouTubeLinksToApp(value: Boolean) = viewModelScope.launch { prefs.setYouTubeLinksToApp(value) }
    fun setAutoplayTheatre(value: Boolean) = viewModelScope.launch { prefs.setAutoplayTheatre(value) }
    fun setHideAutoModerator(value: Boolean) = viewModelScope.launch { prefs.setHideAutoModerator(value) }
    fun setManualComments(value: Boolean) = viewModelScope.launch { prefs.setManualComments(value) }
    fun setKeepScreenOnForVideo(value: Boolean) = viewModelScope.launch { prefs.setKeepScreenOnForVideo(value) }
    fun setTranslateMode(value: TranslateMode) = viewModelScope.launch { prefs.setTranslateMode(value) }

    fun setCommentsSplit(value: Float): Job =
        viewModelScope.launch { prefs.setCommentsSplit(value) }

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
    internal fun applyOffline(settings: Settings) {
        // Offline work needs both a mode other than OFF and a browser source.
        val enabled = settings.offlineMode != OfflineMode.OFF && settings.browserSource
        // Keep downloads only while the feed is not already served offline.
        val keep = enabled && !_state.value.offline
        stack.downloader.keeping =
            if (keep && !deleting) Downloader.Keeping(sittingKey(settings), settings)
            else null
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

    /*
     * Downloads posts for offline reading in two ways: a background trickle that runs once a second,
     * and a manual batch started by the user. Each round gathers the current settings, network, reader
     * and storage state and passes them to a decision function ([trickleStep] or [downloadNowStep]),
     * which returns STOP, WAIT or START. START fetches the next target post or, when none is left,
     * loads another page. The trickle skips every round while the manual batch's job is active, and
     * only the manual batch publishes progress through _progress.
     */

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
                delay(DOWNLOAD_TICK_MS)
                val active = downloadJob
                // A round is skipped entirely while a manual batch is active or the feed is marked
                // offline.
                if (started && contentReady.isOpen && (active == null || !active.isActive) &&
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
                        message = NOTHING_TO_KEEP,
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
                        NOTHING_TO_KEEP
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
                    DownloadStep.WAIT -> delay(DOWNLOAD_TICK_MS)
                    DownloadStep.START -> {
                        val step = target.next
                        // After a post fetch the next round starts at once, while loading more
                        // pages waits a second.
                        if (step != null) fetchYielding(settings, step, offScreenYields = false)
                        else {
                            loadMore()
                            delay(DOWNLOAD_TICK_MS)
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

    /** Looks at up to 100 unread posts from the cursor on: counts the ones already stored for this sitting,
     * picks the first one that is neither stored nor skipped, and works out whether the feed should grow. */
    private suspend fun nextTarget(settings: Settings): Target {
        val state = _state.value
        val sitting = sittingKey(settings)

        var done = 0
        var next: Post? = null
        val window = state.posts.drop(currentIndex).filter { p -> p.name !in seen }.take(100)
        for (p in window) {
            when {
                store.hasThread(sitting, p.name) -> done++
                next != null -> {}
                p.name in skipped -> {}
                else -> next = p
            }
        }

        val feedCanGrow = shouldGrowFeed(
            unreadInReview = window.size,
            endReached = state.endReached,
            nothingNew = state.exhausted,
            hitError = state.error != null,
            postsTruncated = state.posts.size >= OFFLINE_MAX_POSTS,
            budgetRoomForMorePosts =
                window.takeLast(ROOM_WINDOW).any { it.name !in skipped && store.canKeep(it.name) },
        )

        return Target(next, done, window.size, feedCanGrow)
    }

    /** Has the store trim its offline copies to the budget, skips the posts it dropped, and tells whether
     * at least 2 MB of room is left. */
    private suspend fun hasRoom(settings: Settings) =
        store.enforceBudget(settings.offlineBudgetMb * 1_048_576L, sittingKey(settings), HashSet(seen))
            .also { skipped += it.dropped }.room >= 2_097_152L

    /** Downloads [post] while a yielder watches the reader and stops the download once the reader needs
     * the network; returns when the download job is done. */
    private suspend fun fetchYielding(settings: Settings, post: Post, offScreenYields: Boolean) {
        coroutineScope {
            val sitting = sittingKey(settings)
            val job = launch { downloadPost(sitting, post, settings) }
            val yielder = launch { watchYields(this@FeedViewModel, job, offScreenYields) }
            job.join()
            yielder.cancel()
        }
    }

    fun setBrowserSource(value: Boolean) = viewModelScope.launch {
        prefs.setBrowserSource(value)
        refresh()
    }

    fun togglePinned(subreddit: String) = viewModelScope.launch { prefs.togglePinned(subreddit) }
    fun markWelcomeSeen() = viewModelScope.launch { prefs.setWelcomeSeen(true) }

    /** Pins the imported [names]; the first run's import ([first]) also reads them together. */
    fun importSubreddits(names: List<String>, first: Boolean = false) = viewModelScope.launch {
        importSubreddits(names, this@FeedViewModel, first)
    }

    fun clearSeen() = viewModelScope.launch {
        // Drop any queued seen-flush before the stored history is cleared.
        seenFlush?.cancel()
        pendingSeen.clear()
        prefs.clearSeen()
        seen = HashSet()
        _message.value = "Read history cleared."
    }

    fun consumeMessage() { _message.value = null }

    override fun onCleared() {
        stack.downloader.keeping = null
        stack.release()
        super.onCleared()
    }
}

// Past this many posts the feed counts as ended.
private const val MAX_ACCUMULATED = 1000

// Pages in a row with nothing new before a load gives up.
private const val EMPTY_PAGES_BEFORE_QUIET = 2

// Fill target and page limit handed to fillFeed.
private const val VISIBLE_FLOOR = 15
private const val FINGERTIP_PAGES = 8

/*
 * Turns fetch failures into short messages for the reader. Connection errors map to fixed text,
 * and over-18 refusals are recognised from RedditException. The age-gate notices choose their
 * ending based on whether the browser keeps sign-ins.
 */

/* A readable message for connection failures; null for anything else. */
internal fun networkTrouble(e: Exception): String? = when (e) {
  is UnknownHostException -> "No internet connection."
  is SocketTimeoutException -> "Reddit took too long to answer. Try again."
  else -> null
}

/* True when Reddit refused the request because the content is marked over-18. */
internal fun isAgeGate(e: Exception): Boolean = e is RedditException && e.ageGated

/**
 * Unlike the feed and post notices below, this one never depends on the browser.
 */
internal const val AGE_GATE_COMMENTS =
  "Over-18 post. Reddit only shows its comments to signed-in adults."

/* The ending points to the browser only when the browser keeps sign-ins. */
internal fun ageGateFeed(browserKeepsSignIns: Boolean) =
  "Over-18 community. Reddit only shows it to signed-in adults${signInThere(browserKeepsSignIns)}"

internal fun ageGatePost(browserKeepsSignIns: Boolean) =
  "Over-18 post. Reddit only shows it to signed-in adults${signInThere(browserKeepsSignIns)}"

/**
 * Both branches finish the sentence that the callers start, so each notice always ends with a
 * period.
 */
private fun signInThere(browserKeepsSignIns: Boolean) =
  if (browserKeepsSignIns) " — open it in the browser to sign in there."
  else "."
