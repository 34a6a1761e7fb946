/*
 * Loads the post feed into a shared state flow and tracks which posts have been read. A call to
 * load runs one coroutine at a time. It pulls pages through fillFeed from either the downloads or
 * a live source, filters them against settings, the seen set and the names already taken, and
 * publishes each batch before a final update sets the end, exhausted and error flags. Failures
 * split into cancellation, Reddit refusals and other errors; a network failure can queue a second
 * load from the downloads. markSeen collects read posts and writes them after a short quiet
 * period, after which read downloads may be dropped.
 */
package io.selvifen.scrollit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.selvifen.scrollit.data.BrowserProfile
import io.selvifen.scrollit.data.BrowserSource
import io.selvifen.scrollit.data.ErrorLog
import io.selvifen.scrollit.data.NetworkKind
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.RedditException
import io.selvifen.scrollit.data.Settings
import io.selvifen.scrollit.data.Timeline
import io.selvifen.scrollit.data.fillFeed
import io.selvifen.scrollit.data.shouldShow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FeedViewModel(application: Application) : AndroidViewModel(application) {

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
            // to it skips posts already on screen
            val claiming = showingCached || replaceOnNextPage
            // Cleared right away so only this load claims the screen; the next one keeps what is
            // shown.
            replaceOnNextPage = false
            // With 20 posts on screen and no claim, taken starts with those 20 names and
            // visibleBefore is 20; when claiming, both start empty.
            val taken = if (claiming) HashSet<String>() else _state.value.posts.mapTo(HashSet()) { it.name }
            val visibleBefore = taken.size
            try {
                // The filter calls taken.add last, so a post passes only if shouldShow accepts it
                // and its name is new; a name repeated within one page or already on screen is
                // rejected.
                val filled = fillFeed(
                    after,
                    VISIBLE_FLOOR,
                    FINGERTIP_PAGES,
                    { paging -> feedSource.read(settings, paging) },
                    { post ->
                        shouldShow(
                            post, settings.hideNsfw, settings.hideRead, seen, settings.hideAutoModerator
                        ) && taken.add(post.name)
                    },
                    visibleBefore,
                    EMPTY_PAGES_BEFORE_QUIET,
                    { batch -> _state.update { s ->
                        val carried = if (claiming) emptyList() else s.posts
                        // When claiming, each batch is published on its own, dropping the cached
                        // page; otherwise it is appended to the current list.
                        s.copy(
                            posts = carried + batch,
                            loading = if (carried.isEmpty()) carried.isEmpty() else s.loading,
                            loadingMore = if (carried.isEmpty()) false else s.loadingMore,
                        )
                    } },
                )
                if (filled.gaveUp) {
                    Timeline.mark("feed: stopped after $EMPTY_PAGES_BEFORE_QUIET pages with nothing new; the tail offers more")
                }
                // The cursor from this fill is where the next load continues.
                after = filled.after
                // Fresh posts arrived: the screen is no longer showing the cached page
                showingCached = false

                // Log why a load ended up showing nothing
                if (claiming || _state.value.posts.isEmpty()) {
                    ErrorLog.record(
                        "feed",
                        "Nothing to show",
                        null,
                        "${feedContext(settings)} | pages read: ${filled.pages}, survivors: ${filled.shown}, source exhausted: ${filled.exhausted}"
                    )
                }
                _state.update { s ->
                    val posts = if (claiming) emptyList() else s.posts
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
                val ifcsUrl = if (e.ageGated) {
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
                            ifcsUrl != null -> ageGateFeed(BrowserProfile.keepsSignIns)
                            e.rateLimited && !settings.browserSource ->
                                e.message + " \"Load full pages\" is off, so everything goes " +
                                    "through Reddit's stricter public feeds. Turn it on in " +
                                    "Settings \u2192 Data."
                            else -> e.message
                        },
                        // The page to open for an age-gated feed
                        ageGateUrl = ifcsUrl,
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
                    val toWake = coroutineContext[Job]
                    // Once this load has finished, load again from the downloads
                    viewModelScope.launch {
                        toWake?.join()
                        load(initial)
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
            delay(1_500)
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
            posts.subList((currentIndex - 3).coerceIn(0, posts.size), (currentIndex + 1).coerceIn(0, posts.size))
                .mapTo(HashSet()) { it.name }
        )
    }

    companion object {
        // Whether a settings change touches how downloads are scheduled
        internal fun offlineScheduleChanged(old: Settings, new: Settings) = with(new) {
            old.offlineMode != offlineMode ||
                old.offlineMobileData != offlineMobileData ||
                old.browserSource != browserSource
        }
    }

}

// Past this many posts the feed counts as ended.
private const val MAX_ACCUMULATED = 1000

// Pages in a row with nothing new before a load gives up.
private const val EMPTY_PAGES_BEFORE_QUIET = 2

// Fill target and page limit handed to fillFeed.
private const val VISIBLE_FLOOR = 15
private const val FINGERTIP_PAGES = 8
