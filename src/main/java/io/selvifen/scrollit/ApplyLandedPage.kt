/*
 * Merges a freshly fetched page into the feed state, recording first-live-post timing once; the
 * BooleanRef receiver carries a one-shot replace flag shared across calls.
 */
package io.selvifen.scrollit

import android.os.SystemClock
import io.selvifen.scrollit.data.Post
import io.selvifen.scrollit.data.Timeline
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

/**
 * Writes a landed page into the feed. A replacing page takes the place of the
 * listed posts; an appending one is filtered against the posts already listed.
 * The receiver tells whether this page replaces, and is reset once used.
 */
internal fun Ref.BooleanRef.applyLandedPage(
    model: FeedViewModel,
    initial: Boolean,
    delivered: List<Post>,
) {
    Timeline.mark("feed page landed: ${delivered.size} to show")
    // An empty page leaves the replace flag set, so the next non-empty page still replaces.
    if (delivered.isEmpty()) return
    // Runs once, as firstLiveMs is set here.
    if (model.firstLiveMs == null) {
        model.firstLiveMs = SystemClock.elapsedRealtime() - model.bornAt
        Timeline.mark("first live post on screen")
        Timeline.finishStartup(
            "first live post ${model.secondsOrNot(Timeline.now())}" +
                " after the app started" +
                (if (model.firstFromCacheMs == null) ", nothing cached shown before it"
                 else ", cached posts shown before it")
        )
    }
    val replacing = element
    // Clearing the flag makes later pages append.
    element = false
    model.showingCached = false
    model._state.update { s ->
        val names = if (replacing) emptySet() else s.posts.mapTo(HashSet()) { it.name }
        // Appending drops posts whose name is already listed; e.g. listed a,b and delivered b,c
        // gives a,b,c.
        val posts = if (replacing) delivered else s.posts + delivered.filter { it.name !in names }
        s.copy(posts = posts, loading = false)
    }
    if (initial) model.contentReady.pageLanded(delivered.size)
}
