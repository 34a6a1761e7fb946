package io.selvifen.scrollit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.Settings
import io.selvifen.scrollit.data.shouldGrowFeed
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class FeedViewModel(application: Application) : AndroidViewModel(application) {

    internal val _state = MutableStateFlow(FeedState())

    /** One-off message for the UI to show; cleared by consumeMessage(). */
    internal val _message = MutableStateFlow<String?>(null)

    /** Index into the loaded posts of the current card; nextTarget() only looks at posts from here on. */
    internal var currentIndex = 0

    /** Names of posts not to pick as the next download target; hasRoom() adds the ones the budget dropped. */
    internal val skipped = HashSet<String>()

    private class Target(
        val next: Post?,
        val done: Int,
        val total: Int,
        val feedCanGrow: Boolean,
    )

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
            nothingNew = state.nothingNew,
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

    /** Downloads [post] while a yielder watches the cursor and stops the download once the user has moved
     * on; returns when the download job is done. */
    private suspend fun fetchYielding(settings: Settings, post: Post, offScreenYields: Boolean) {
        coroutineScope {
            val sitting = sittingKey(settings)
            val job = launch { runFetch(sitting, post, settings) }
            val yielder = launch {
                val startIndex = currentIndex
                _state.first { s ->
                    currentIndex != startIndex || (!offScreenYields &&
                        s.posts.drop(currentIndex).filter { p -> p.name !in seen }.take(100)
                            .none { p -> p.name == post.name })
                }
                job.cancel()
            }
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

    fun importSubreddits(names: List<String>, readTogether: Boolean = false) = viewModelScope.launch {
        addSubreddits(names, readTogether)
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

    companion object {
        /** Whether a settings change touches the offline download schedule: mode, mobile-data use or
         * browser source. */
        internal fun offlineScheduleChanged(old: Settings, new: Settings) =
            old.offlineMode != new.offlineMode ||
                old.offlineMobileData != new.offlineMobileData ||
                old.browserSource != new.browserSource

        /** Loaded posts at which the feed counts as truncated. */
        internal const val OFFLINE_MAX_POSTS = 1_000

        /** How many of the last unread posts are checked for room before the feed grows. */
        internal const val ROOM_WINDOW = 25
    }
}
