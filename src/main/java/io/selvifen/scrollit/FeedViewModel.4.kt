package io.selvifen.scrollit

import android.app.Application
import android.os.SystemClock
import android.view.Choreographer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.selvifen.scrollit.data.BrowserProfile
import io.selvifen.scrollit.data.ErrorLog
import io.selvifen.scrollit.data.PostPage
import io.selvifen.scrollit.data.Settings
import io.selvifen.scrollit.data.Timeline
import io.selvifen.scrollit.data.redditPostPath
import io.selvifen.scrollit.data.shouldShow
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FeedViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /** True when a settings change touches what the offline schedule depends on. */
        internal fun offlineScheduleChanged(old: Settings, new: Settings): Boolean =
            old.offlineMode != new.offlineMode ||
                old.offlineMobileData != new.offlineMobileData ||
                old.browserSource != new.browserSource
    }

    /** When this view model was created; the epoch for the cache-paint timing. */
    val bornAt: Long = android.os.SystemClock.elapsedRealtime()

    var firstFromCacheMs: Long? = null
    private var seenFlush: kotlinx.coroutines.Job? = null
    private var loadJob: Job? = null
    private var openJob: Job? = null
    private var after: String? = null
    private var currentIndex = 0
    private var showingCached = false
    private var seen: Set<String> = emptySet()

    internal fun secondsOrNot(ms: Long?): String =
        ms?.let { String.format(java.util.Locale.ROOT, "%.1fs", it / 1000.0) } ?: "never"

    private val stack = ReadingStack(getApplication())
    private var replaceOnNextPage = false
    private val _state = MutableStateFlow(FeedState())

    private val _message = MutableStateFlow<String?>(null)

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
            if (painted) state.copy(posts = list, busy = false) else state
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
                val callback = Choreographer.FrameCallback { cont.resume(Unit) }
                Choreographer.getInstance().postFrameCallback(callback)
                cont.invokeOnCancellation { Choreographer.getInstance().removeFrameCallback(callback) }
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
                nothingNew = false,
                error = null,
                notice = null,
                ageGated = false,
            )
        }
        load(true)
    }

    fun loadMore() = load(initial = false)

    fun onPageReached(index: Int) {
        currentIndex = index
        val state = _state.value
        if (index >= state.posts.size - 15 && !state.endReached && !state.nothingNew && state.posts.size < 1000) {
            loadMore()
        }
        state.posts.getOrNull(index)?.let(::markSeen)
        pruneComments(index)
    }

    /** Drop comments of posts more than 20 away from the reader once more than 40 are held. */
    private fun pruneComments(index: Int) {
        val state = _state.value
        if (state.comments.size <= 40) return
        val lo = (index - 20).coerceAtLeast(0)
        val hi = (index + 20).coerceAtMost(state.posts.lastIndex)
        if (lo > hi) return
        val keep = state.posts.subList(lo, hi + 1).mapTo(HashSet()) { it.name }
        _state.update { it.copy(comments = it.comments.filterKeys { name -> name in keep }) }
    }

    // --- Opening a single post ----------

    private val _opened = MutableStateFlow<OpenedPost?>(null)

    /** The post currently open, or null when on the feed. */
    val opened: StateFlow<OpenedPost?> = _opened.asStateFlow()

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
}
